/*
 * Models one page of project results: paging counters plus that page's records. Each Record can
 * travel through a Parcel, rebuilt by CREATOR through the Parcel constructor.
 */
package com.garvefen.healthdoctor.project.bean

import android.os.Parcel
import android.os.Parcelable

data class ProjectNetBean(
    val current: Int,
    val pages: Int,
    val records: List<Record>,
    val size: Int,
    val total: Int
) {
    /**
     * unReadNum is the only mutable field and defaults to 0, which the adapter shows as no badge.
     */
    data class Record(
        val createTime: Long,
        val projectId: Int,
        val smallCoverImage: String,
        val title: String,
        var unReadNum: Int = 0
    ) : Parcelable {
        /**
         * Reads fields in the order writeToParcel writes them: long, int, two strings, int;
         * changing one side alone misreads every later field.
         */
        constructor(parcel: Parcel) : this(
            parcel.readLong(),
            parcel.readInt(),
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readInt()
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeLong(createTime)
            parcel.writeInt(projectId)
            parcel.writeString(smallCoverImage)
            parcel.writeString(title)
            parcel.writeInt(unReadNum)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<Record> {
            override fun createFromParcel(parcel: Parcel): Record {
                return Record(parcel)
            }

            override fun newArray(size: Int): Array<Record?> {
                return arrayOfNulls(size)
            }
        }
    }
}
