/*
 * Upgrade-success notice built once in initData, with a single 好的 label, an empty right label and
 * no action in any callback.
 */
package com.garvefen.common.customerstatus.dialog

import android.content.Context
import com.garvefen.common.util.GlobalParams
import com.garvefen.common.vm.AppVm

/**
 * 恭喜 尊敬的用户
 * 您已经成功升级会员，
 * 您的专属健康顾问正在为您做服务开启前的准备，请您耐心等待！
 * 如您有任何健康服务需求，请您拨打会员专线：
 */
class Type6Dialog(context: Context) : BaseTypeDialog(context) {

    override fun initData() {
        // When the config or number is missing this is empty; otherwise the number is stored in
        // GlobalParams.serviceTel and wrapped in an anchor whose text starts with a space.
        val phoneStr = AppVm.config.value?.run {
            if (this.service_tel.isNullOrEmpty()) {
                ""
            } else {
                GlobalParams.serviceTel = this.service_tel
                "<a href=http://www.service_tel.com> " + this.service_tel + "</a>"
            }
        } ?: ""

        title = "恭喜 尊敬的用户"
        tip =
                "您已经成功升级青禾会员。<br/>您的专属健康顾问正在为您做服务开启前的准备，请您耐心等待！<br/>如您有任何健康服务需求，请您拨打会员专线：" + phoneStr
        left = "好的"
        right = ""

    }

    override fun onLeft() {

    }

    override fun onCancel() {

    }

    override fun onOk() {

    }

    override fun setDialogTip(pass_date: String) {
    }
}
