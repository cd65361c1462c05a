/*
 * Carries a payment callback result (success flag, two fee strings and a LoginVO) between Android
 * components as a Parcel, with writing and reading done in one fixed field order.
 */
package com.garvefen.common.bean

import android.os.Parcel
import android.os.Parcelable

data class WxPayCbDataBean(
    var successStatus: Boolean,
    var total_fee: String = "",
    var total_fee_show: String = "",
    var loginVO: LoginVO
) :
    Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (successStatus) 1 else 0)
        parcel.writeString(total_fee)
        parcel.writeString(total_fee_show)
        // LoginVO writes its own fields inline into the same parcel, so createFromParcel must read
        // them back through LoginVO.CREATOR right after the two strings.
        loginVO.writeToParcel(parcel, flags)
    }

    companion object CREATOR : Parcelable.Creator<WxPayCbDataBean> {
        override fun createFromParcel(parcel: Parcel): WxPayCbDataBean {
            return WxPayCbDataBean(
                parcel.readInt() != 0,
                parcel.readString()!!,
                parcel.readString()!!,
                LoginVO.CREATOR.createFromParcel(parcel),
            )
        }

        override fun newArray(size: Int): Array<WxPayCbDataBean?> {
            return arrayOfNulls(size)
        }
    }
}
