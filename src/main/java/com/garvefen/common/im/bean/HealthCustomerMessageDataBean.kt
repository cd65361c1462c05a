/*
 * Holds one health customer message as a Room row keyed by id, and lets it be passed between
 * components as a Parcelable. writeToParcel and CREATOR.createFromParcel work as a pair: one
 * writes all fourteen fields in constructor order, and the other reads them back by position, so
 * the two must change together.
 */
package com.garvefen.common.im.bean

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey

// The table HealthCustomMessageDao reads.
@Entity(tableName = "healthCustomerMessage")
data class HealthCustomerMessageDataBean(@PrimaryKey var id:Int =0,
                                         var pass_date:String?="",
                                         var remind:String?="",
                                         var fdt_id:String?="",
                                         var customer_id: String = "",
                                         var operate:String?="",
                                         var serviceId: Int =0,
                                         var send_time:Long=0L,
                                         var friend_id:String?="",

                                         var type: String?="",
                                         var title: String?="",
                                         var image:String?="",
                                         var text:String?="",
                                         var url:String?=""
) : Parcelable {
    /**
     * Returns 0 because the parcel carries only ints, a long and strings, with no file
     * descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Nullable strings are written as null and come back as null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(pass_date)
        parcel.writeString(remind)
        parcel.writeString(fdt_id)
        parcel.writeString(customer_id)
        parcel.writeString(operate)
        parcel.writeInt(serviceId)
        parcel.writeLong(send_time)
        parcel.writeString(friend_id)
        parcel.writeString(type)
        parcel.writeString(title)
        parcel.writeString(image)
        parcel.writeString(text)
        parcel.writeString(url)
    }

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that Android looks up
     * when it rebuilds this class from a parcel.
     */
    companion object CREATOR : Parcelable.Creator<HealthCustomerMessageDataBean> {
        /**
         * Reordering any read here or any write shifts every later field into the wrong slot. The
         * !! on the fifth read holds because customer_id is non-null, so it is always written as a
         * string.
         */
        override fun createFromParcel(parcel: Parcel): HealthCustomerMessageDataBean {
            // fields are read in the same order writeToParcel writes them
            return HealthCustomerMessageDataBean(
                parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()!!,
                parcel.readString(),
                parcel.readInt(),
                parcel.readLong(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        /**
         * Gives Android an array of nulls to fill when it unparcels arrays of this class.
         */
        override fun newArray(size: Int): Array<HealthCustomerMessageDataBean?> {
            return arrayOfNulls(size)
        }
    }

}
