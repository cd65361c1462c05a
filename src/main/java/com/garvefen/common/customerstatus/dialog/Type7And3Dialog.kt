/*
 * Welcome prompt for health members with fixed text and the service-number link. setDialogTip
 * ignores its date and instead sets the top background and icon, so the header images appear only
 * if it runs before show.
 */
package com.garvefen.common.customerstatus.dialog

import android.content.Context
import com.garvefen.common.R
import com.garvefen.common.constant.LoginConstant
import com.garvefen.common.util.GlobalParams
import com.garvefen.common.vm.AppVm

/**
 * 尊敬的健康会员欢迎您！
 * 很荣幸可以和您开启健康规划之旅。如您有任何健康服务需求，请拨打会员专线：
 */
class Type7And3Dialog(context: Context) : BaseTypeDialog(context) {

    override fun initData() {
        val phoneStr = AppVm.config.value?.run {
            if (this.service_tel.isNullOrEmpty()) {
                ""
            } else {
                GlobalParams.serviceTel = this.service_tel
                "<a href=http://www.service_tel.com>" + this.service_tel + "</a>"
            }
        } ?: ""

        tip = "很荣幸可以和您开启健康规划之旅。如您有任何健康服务需求,请拨打会员专线：" + phoneStr
        title = "尊敬的青禾健康会员欢迎您！"
        left = "开启服务"
        right = ""
    }

    override fun setDialogTip(pass_date: String) {
        topViewId = R.drawable.dialog_top_bg
        topIconId = R.drawable.dialog_top_icon_account

        // Also resets LoginConstant.loginFrom to 0, as the Type7And2 prompt does.
        LoginConstant.loginFrom = 0
    }

    override fun onLeft() {

    }

    override fun onCancel() {

    }

    override fun onOk() {

    }
}
