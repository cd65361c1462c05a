/*
 * Membership-card expiry notice whose tip stays empty after initData, so show displays nothing
 * until setDialogTip supplies the date; onOk dials the service number.
 */
package com.garvefen.common.customerstatus.dialog

import android.content.Context

/**
 * 您的会员卡已于某日过期，如有任何疑问，请拨打我们的客服电话
 */
class Type3Dialog(context: Context) : BaseTypeDialog(context) {

    override fun initData() {
        title = "温馨提示"
        left = "我知道了"
        right = "拨打电话"
    }

    /**
     * 设置过期的日期
     */
    override fun setDialogTip(pass_date: String) {
        // The date is placed inside a red font tag, so the tip carries HTML markup.
        this.tip =
            "您的会员卡已于<font color=\"red\">" + pass_date + "</font>过期，如有任何疑问，请拨打我们的客服电话"
    }

    override fun onLeft() {

    }

    override fun onCancel() {

    }

    override fun onOk() {
        dialPhone()
    }

}
