/*
 * Guest-service expiry notice with fixed text; its only action is onLeft, which starts the
 * purchase screen with the renewal extras, while onOk, onCancel and setDialogTip do nothing.
 */
package com.garvefen.common.customerstatus.dialog

import android.content.ComponentName
import android.content.Context
import android.content.Intent

/**
 * 您的嘉宾服务即将到期，诚挚期待您感受更多会员服务，选择心仪的服务，开启品质健康生活！
 */
class Type4Dialog(context: Context) : BaseTypeDialog(context) {
    override fun initData() {
        title = "尊敬的嘉宾您好"
        tip = "您的嘉宾服务即将到期，诚挚期待您感受更多会员服务，选择心仪的服务，开启品质健康生活！"
        left = "成为会员"
        right = "退出"
        // Repeats the base default of false, so no close control is requested.
        showClose = false
    }

    /**
     * Opens BuyServiceActivity in the com.garvefen.healthmgr package through an explicit component,
     * with type 8 and the renewal title.
     */
    override fun onLeft() {
        var intent = Intent()
        intent.component = ComponentName(
            "com.garvefen.healthmgr",
            "com.garvefen.healthmgr.act.BuyServiceActivity"
        )
        intent.putExtra("title", "套餐升级及套餐续费")
        intent.putExtra("type", 8)
        // No FLAG_ACTIVITY_NEW_TASK is added, so the context passed in is expected to be an
        // Activity for this start to succeed.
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
