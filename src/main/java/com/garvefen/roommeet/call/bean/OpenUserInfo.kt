package com.garvefen.roommeet.call.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * @property age Int?
 * @property headPortrait String?
 * @property isHost Boolean
 * @property roleName String?
 * @property sex String?
 * @property userId Int
 * @property userName String?
 * @property userType Int
 * @constructor
 */
data class OpenUserInfo(
    var age: Int?,
    var headPortrait: String?,
    val isHost: Boolean,
    var roleName: String?,
    var sex: String?,
    val userId: Int,
    var userName: String?,
    val userType: Int
) : Parcelable {
    constructor(parcel: Parcel) : this(
        // a leading 0 marks a null age, otherwise the age follows
        if (parcel.readInt() == 0) null else parcel.readInt(),
        parcel.readString(),
        parcel.readInt() != 0,
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readInt()
    ) {
    }

    /**
     * Write order must match the reads in the Parcel constructor exactly; moving or adding one
     * field on either side shifts every later field.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        val age = this.age
        // A null age is written as the single flag 0; a set age writes flag 1 then the value, so
        // age 30 becomes 1, 30.
        if (age == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(age)
        }
        parcel.writeString(headPortrait)
        // The Boolean travels as an Int; any non-zero value reads back as true.
        parcel.writeInt(if (isHost) 1 else 0)
        parcel.writeString(roleName)
        parcel.writeString(sex)
        parcel.writeInt(userId)
        parcel.writeString(userName)
        parcel.writeInt(userType)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion is named CREATOR because Android looks up the static field by that name.
     */
    companion object CREATOR : Parcelable.Creator<OpenUserInfo> {
        override fun createFromParcel(parcel: Parcel): OpenUserInfo {
            return OpenUserInfo(parcel)
        }

        override fun newArray(size: Int): Array<OpenUserInfo?> {
            return arrayOfNulls(size)
        }
    }
}
