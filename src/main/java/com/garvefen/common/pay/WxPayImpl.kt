/*
 * Pays through the WeChat SDK: the constructor creates and registers an IWXAPI, and pay copies the
 * bean into a PayReq.
 */
package com.garvefen.common.pay

import android.content.Context
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.garvefen.common.bean.WxPayDataBean
import com.garvefen.common.vm.AppVm

class WxPayImpl(context: Context) :
    PayMethod {
    var wxApi: IWXAPI

    init {
        // The id is picked from AppVm.isDoctor once; a reused instance keeps it even if that flag
        // changes later.
        val appId = if (AppVm.isDoctor) {
            "YOUR_DOCTOR_WX_APP_ID"
        } else {
            "YOUR_PATIENT_WX_APP_ID"
        }
        wxApi = WXAPIFactory.createWXAPI(
            context,
            appId, true
        )
        wxApi.registerApp(appId)
    }


    override fun pay(it: WxPayDataBean) {
        val request = PayReq()
        request.appId = it.appId
        request.partnerId = it.partnerId
        request.prepayId = it.prepayId
        request.packageValue = it.packageValue
        request.nonceStr = it.nonceStr
        request.timeStamp = it.timeStamp
        request.sign = it.sign
        // Each field is copied unchanged from the bean, and the boolean that sendReq returns is
        // discarded.
        wxApi.sendReq(request)
    }
}
