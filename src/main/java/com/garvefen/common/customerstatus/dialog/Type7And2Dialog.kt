/*
 * Welcome prompt that lists service benefits. initData sets the text with the service-number link,
 * and setDialogTip fills cardInfos with nine benefit lines and resets LoginConstant.loginFrom.
 * show swaps the base popup for Type7DialogStyle but keeps the same fields, callback and
 * non-dismissable options. The list is filled only in setDialogTip, so that call must come before
 * show for the benefits to appear; none of the button callbacks act.
 */
package com.garvefen.common.customerstatus.dialog

import android.content.Context
import com.lxj.xpopup.XPopup
import com.garvefen.common.constant.LoginConstant
import com.garvefen.common.util.GlobalParams
import com.garvefen.common.vm.AppVm

/**
 * 已为您定制了如下健康医疗服务权益 ...
 */
class Type7And2Dialog(context: Context) : BaseTypeDialog(context) {

    override fun initData() {
        val phoneStr = AppVm.config.value?.run {
            if (this.service_tel.isNullOrEmpty()) {
                ""
            } else {
                GlobalParams.serviceTel = this.service_tel
                "<a href=http://www.service_tel.com>" + this.service_tel + "</a>"
            }
        } ?: ""

        tip =
            "我们已为您定制了如下健康医疗服务权益如您有任何健康服务需求，请您拨打会员专线：$phoneStr"
        title = "欢迎您"
        left = "开启服务"
        right = ""
    }

    override fun setDialogTip(pass_date: String) {
        // add returns a Boolean, so the also chain only sequences the calls. Each call appends all
        // nine lines again, so calling twice leaves 18 entries, and pass_date is not used.
        cardInfos.add("·个性体检规划")
            .also { cardInfos.add("·日常咨询服务") }
            .also { cardInfos.add("·专科咨询") }
            .also { cardInfos.add("·报告深度解读") }
            .also { cardInfos.add("·专属顾问团队") }
            .also { cardInfos.add("·就医指导") }
            .also { cardInfos.add("·深度检查计划") }
            .also { cardInfos.add("·肿瘤预防专项基因检测") }
            .also { cardInfos.add("·近视手术矫正咨询") }
            .also { LoginConstant.loginFrom = 0 }
    }

    override fun show() {
        if (isShowDialog()) {
            val dialog = Type7DialogStyle(
                context,
                title,
                tip,
                left,
                right,
                cardInfos,
                showClose,
                topViewId,
                topIconId,
                this
            )
            dialog.setExecuteStatusCallBack(executeStatusCallBack)
            XPopup.Builder(context)
                .dismissOnBackPressed(false)
                .dismissOnTouchOutside(false)
                .asCustom(dialog)
                .show()
        }
    }

    override fun onLeft() {

    }

    override fun onCancel() {

    }

    override fun onOk() {

    }
}
