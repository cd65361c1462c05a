/*
 * Service-invalid notice where dialPhone is called from onLeft, beside the 拨打电话 left label, while
 * onOk and onCancel do nothing and setDialogTip ignores its argument.
 */
package com.garvefen.common.customerstatus.dialog

import android.content.Context

/**
 * 拨打电话 退出
 * 您的服务已无效，如有任何疑问，请拨打我们的客服电话
 */
class Type2Dialog(context: Context) : BaseTypeDialog(context) {

    override fun initData() {
        title = "温馨提示"
        tip = "您的服务已无效，如有任何疑问，请拨打我们的客服电话"
        left = "拨打电话"
        right = "退出"
    }

    override fun setDialogTip(pass_date: String) {
    }

    override fun onLeft() {
        dialPhone()
    }

    override fun onCancel() {

    }

    override fun onOk() {

    }
}
