/*
 * Holds the parameters of a payment request, plus a success flag and a display fee, and passes
 * them between Android components as a Parcel. Values in a Parcel are positional and untagged, so
 * writeToParcel and createFromParcel must keep exactly the same field order.
 */
package com.garvefen.common.bean

import android.os.Parcel
import android.os.Parcelable

data class WxPayDataBean(
    var appId: String? = "",
    var partnerId: String? = "",
    var prepayId: String? = "",
    var packageValue: String? = "",
    var nonceStr: String? = "",
    var timeStamp: String? = "",
    var sign: String? = "",
    var out_trade_no: String? = "",
    var successStatus: Boolean = false,
    var total_fee_show: String? = "",
) : Parcelable {
    //描述内容接口
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {

        // Nullable strings are written as they are, and Parcel records a null, so a null field
        // reads back as null rather than the empty default.
        parcel.writeString(appId)
        parcel.writeString(partnerId)
        parcel.writeString(prepayId)
        parcel.writeString(packageValue)
        parcel.writeString(nonceStr)
        parcel.writeString(timeStamp)
        parcel.writeString(sign)
        parcel.writeString(out_trade_no)
        // The flag sits between the eighth and tenth strings, so the reader calls readInt at that
        // same position; true is stored as 1 and false as 0.
        parcel.writeInt(if (successStatus) 1 else 0)
        parcel.writeString(total_fee_show)
    }

    companion object CREATOR : Parcelable.Creator<WxPayDataBean> {

        override fun createFromParcel(parcel: Parcel): WxPayDataBean {
            // Arguments follow the constructor's positional order, which matches the write order
            // field by field.
            return WxPayDataBean(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt() != 0,
                parcel.readString(),
            )
        }

        override fun newArray(size: Int): Array<WxPayDataBean?> {
            return arrayOfNulls(size)
        }
    }
}
