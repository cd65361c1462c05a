/*
 * Service-paused notice with fixed text whose onOk calls dialPhone; the other callbacks do nothing
 * and setDialogTip ignores its argument.
 */
package com.garvefen.common.customerstatus.dialog

import android.content.Context

/**
 * 您的服务已暂停，如有任何疑问，请拨打我们的客服电话
 */
class Type1Dialog(context: Context) : BaseTypeDialog(context) {

    override fun initData() {
        title = "温馨提示"
        tip = "您的服务已暂停，如有任何疑问，请拨打我们的客服电话"
        left = "我知道了"
        right = "拨打电话"
    }

    override fun onLeft() {

    }

    override fun onCancel() {

    }

    override fun onOk() {
        dialPhone()
    }

    override fun setDialogTip(pass_date: String) {
    }
}
