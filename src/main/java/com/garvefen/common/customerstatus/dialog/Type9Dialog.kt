/*
 * Sets up a greeting for someone who is already a member. initData fills the title, the label and
 * the whole tip, including a service-line link from the app config. The button callbacks and
 * setDialogTip do nothing.
 */
package com.garvefen.common.customerstatus.dialog

import android.content.Context

import com.garvefen.common.util.GlobalParams
import com.garvefen.common.vm.AppVm

class Type9Dialog(context: Context) : BaseTypeDialog(context) {

    override fun initData() {
        // A local variable, so when the config has no number the tip ends right after the colon.
        var tel = ""
        AppVm.config.value?.let {
            if (!it.service_tel.isNullOrEmpty()) {
                GlobalParams.serviceTel = it.service_tel
                tel = "<a href=http://www.service_tel.com>${it.service_tel}</a>"
            }
        }

        title = "尊敬的会员您好"
        tip = "您已经成为会员，请开启你的健康服务吧<br/><br/>如您有任何健康服务需求，请您拨打会员专线：${tel}"
        left = "好的"
        right = ""
    }

    override fun onLeft() {

    }

    override fun onOk() {

    }

    override fun onCancel() {

    }

    override fun setDialogTip(pass_date: String) {

    }
}
