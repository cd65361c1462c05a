/*
 * Holds three integer ids and makes them Parcelable, so the bean can travel inside an Intent or
 * Bundle.
 */
package com.garvefen.common.bean

import android.os.Parcel
import android.os.Parcelable

data class WebContentDetailBean(var id: Int, var type: Int, var projectId: Int): Parcelable {
    override fun describeContents(): Int = 0
    companion object CREATOR : Parcelable.Creator<WebContentDetailBean> {
        override fun createFromParcel(parcel: Parcel): WebContentDetailBean {
            // Reads in the same order writeToParcel writes (id, type, projectId), so changing
            // either side alone swaps fields.
            return WebContentDetailBean(parcel.readInt(), parcel.readInt(), parcel.readInt())
        }

        override fun newArray(size: Int): Array<WebContentDetailBean?> {
            return arrayOfNulls(size)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeInt(id)
            writeInt(type)
            writeInt(projectId)
        }
    }
}
