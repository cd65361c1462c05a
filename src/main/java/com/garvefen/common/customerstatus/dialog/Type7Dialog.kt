/*
 * Trial-card prompt: initData prepares tel, setDialogTip builds the tip from a day count and tel,
 * and onOk opens the purchase screen for applying with type 2. Until setDialogTip runs, the tip is
 * empty and show displays nothing.
 */
package com.garvefen.common.customerstatus.dialog

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.garvefen.common.util.GlobalParams
import com.garvefen.common.vm.AppVm

/**
 * 恭喜您获得一张若干天专属会员体验卡
 * 如您有任何健康服务需求，请您拨打会员专线：
 */
class Type7Dialog(context: Context) : BaseTypeDialog(context) {

    override fun initData() {

        // tel keeps its empty default when the config or number is missing, so the tip then ends
        // at the colon.
        AppVm.config.value?.run {
            if (!this.service_tel.isNullOrEmpty()) {
                GlobalParams.serviceTel = this.service_tel
                tel = "<a href=http://www.service_tel.com>" + this.service_tel + "</a>"
            }
        }

        title = "恭喜您"
        left = "立即体验"
        right = ""
    }

    override fun onLeft() {

    }

    override fun setDialogTip(pass_date: String) {
        // pass_date is a day count here, not a date: "7" gives 7天专属会员体验卡 in blue.
        tip =
            "获得一张<font color='#4971FF'>${pass_date}天专属会员体验卡</font><br/><br/>如您有任何健康服务需求，请您拨打会员专线：" + tel
    }

    override fun onCancel() {

    }

    override fun onOk() {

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
}
