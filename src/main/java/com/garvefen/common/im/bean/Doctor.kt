/*
 * Carries a doctor's profile and makes it Parcelable by hand: writeToParcel writes the fields in a
 * fixed order, and CREATOR's createFromParcel reads them back in that same order through the
 * primary constructor. Each nullable numeric field is preceded by a 1/0 marker so that null
 * survives the round trip, while strings and the tag list rely on Parcel's own null handling.
 */
package com.garvefen.common.im.bean

import android.os.Parcel
import android.os.Parcelable

data class Doctor(
    var department: String? = "", // 科室名称
    var doctorId: Long? = 0L, // 医生id
    var doctorName: String? = "", // 医生名称
    var doctorType: Int? = 0, // 医生类型
    var gender: Int? = 0, // 性别
    var headPortrait: String? = "", // 头像
    var hospitalName: String? = "", // 医院名称
    var phoneNumber: String? = "", // 联系方式
    var tags: List<String>? = arrayListOf(), // 标签
    var title: String? = "", // 职称
    var skill: String? = "", // 擅长
    var remarks: String? = "", // 备注
) : Parcelable {

    // 将数据写入 Parcel
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(department)
        // Writes 1 and then the value when it is present, or only 0 when it is null; for example,
        // a doctorId of 42 is written as 1, 42, while null is written as 0.
        doctorId?.let {
            parcel.writeInt(1)
            parcel.writeLong(it)
        } ?: parcel.writeInt(0)
        parcel.writeString(doctorName)
        doctorType?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: parcel.writeInt(0)
        gender?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: parcel.writeInt(0)
        parcel.writeString(headPortrait)
        parcel.writeString(hospitalName)
        parcel.writeString(phoneNumber)
        parcel.writeStringList(tags)
        parcel.writeString(title)
        parcel.writeString(skill)
        parcel.writeString(remarks)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Doctor> {
        // 按 writeToParcel 的顺序读取数据
        override fun createFromParcel(parcel: Parcel): Doctor {
            // Arguments are positional, so reordering fields in either method or in the
            // constructor shifts and corrupts every value read after the change.
            return Doctor(
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readLong(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.createStringArrayList(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        /**
         * Returns an array of nulls of the requested size.
         */
        override fun newArray(size: Int): Array<Doctor?> {
            return arrayOfNulls(size)
        }
    }
}
