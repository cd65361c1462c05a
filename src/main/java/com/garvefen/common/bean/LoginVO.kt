/*
 * Carries the login token, imToken and termDays, and implements Parcelable by hand so an instance
 * can be written to and rebuilt from a Parcel.
 */
package com.garvefen.common.bean

import android.os.Parcel
import android.os.Parcelable

data class LoginVO(
    var token: String = "",
    var imToken: String = "",
    var termDays: Int
) : Parcelable {

    override fun describeContents() = 0

    /**
     * The write order (token, imToken, termDays) must match the read order in createFromParcel, or
     * values land in the wrong fields.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(token)
        out.writeString(imToken)
        out.writeInt(termDays)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LoginVO> = object : Parcelable.Creator<LoginVO> {
            // Both strings are force-unwrapped, so a null string in the parcel throws here.
            override fun createFromParcel(parcel: Parcel) =
                LoginVO(parcel.readString()!!, parcel.readString()!!, parcel.readInt())

            override fun newArray(size: Int): Array<LoginVO?> {
                return arrayOfNulls(size)
            }
        }
    }
}
