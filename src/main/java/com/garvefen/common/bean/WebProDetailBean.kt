/*
 * Carries seven fields and implements Parcelable by writing and reading them in one fixed order.
 */
package com.garvefen.common.bean

import android.os.Parcel
import android.os.Parcelable

data class WebProDetailBean(var id: Int, var title: String, var subTitle: String, var smallCoverImage: String, var state: Int, var residueNum: Int, var payFailMessage:String? = ""):Parcelable{
    override fun describeContents(): Int = 0
    companion object CREATOR : Parcelable.Creator<WebProDetailBean> {
        override fun createFromParcel(parcel: Parcel): WebProDetailBean {
            // Reads fields in exactly the order writeToParcel writes them, and the !! on title,
            // subTitle and smallCoverImage throws if the parcel holds null at those positions.
            return WebProDetailBean(
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readInt(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<WebProDetailBean?> {
            return arrayOfNulls(size)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeInt(id)
            writeString(title)
            writeString(subTitle)
            writeString(smallCoverImage)
            writeInt(state)
            writeInt(residueNum)
            writeString(payFailMessage)
        }
    }
}
