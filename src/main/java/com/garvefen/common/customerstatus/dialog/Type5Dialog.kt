/*
 * Membership-required notice whose tip ends with the service number as an HTML link; onLeft opens
 * the purchase screen for applying, with type 2 where the renewal prompt uses 8.
 */
package com.garvefen.common.customerstatus.dialog

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.garvefen.common.util.GlobalParams
import com.garvefen.common.vm.AppVm

/**
 * 您需要成为会员才可以享受服务 ...
 */
class Type5Dialog(context: Context) : BaseTypeDialog(context) {


    override fun initData() {
        // With no config, or a null or empty service_tel, phoneStr is empty and the tip ends at
        // the colon; otherwise the number is also stored in GlobalParams.serviceTel before being
        // wrapped in an anchor.
        val phoneStr = AppVm.config.value?.run {
            if (this.service_tel.isNullOrEmpty()) {
                ""
            } else {
                GlobalParams.serviceTel = this.service_tel
                "<a href=http://www.service_tel.com>" + this.service_tel + "</a>"
            }
        } ?: ""

        title = "尊敬的用户"
        tip = "您需要成为青禾的会员才可以享受服务，<br/>如需其它帮助，请拨打会员专线：${phoneStr}"
        left = "升级会员"
        right = "退出"
    }

    override fun onLeft() {

        var intent = Intent()
        intent.component = ComponentName(
            "com.garvefen.healthmgr",
            "com.garvefen.healthmgr.act.BuyServiceActivity"
        )
        intent.putExtra("title", "申请会员")
        intent.putExtra("type", 2)
        intent.putExtra("isLogin", true)
        context.startActivity(intent)
    }

    override fun onCancel() {

    }

    override fun onOk() {

    }

    override fun setDialogTip(pass_date: String) {
    }
}
