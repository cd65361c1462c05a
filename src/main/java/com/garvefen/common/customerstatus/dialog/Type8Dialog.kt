/*
 * Sets up a member-trial-card dialog. initData takes the service number from the app config, saves
 * it globally and builds a link to it in tel, and sets the title and button labels. setDialogTip
 * then puts the trial day count and that link into the tip, so it must run after initData. onOk
 * opens the purchase screen.
 */
package com.garvefen.common.customerstatus.dialog

import android.content.ComponentName
import android.content.Context
import android.content.Intent

import com.garvefen.common.util.GlobalParams
import com.garvefen.common.vm.AppVm

class Type8Dialog(context: Context) : BaseTypeDialog(context) {

    override fun initData() {
        AppVm.config.value?.let {
            if (!it.service_tel.isNullOrEmpty()) {
                GlobalParams.serviceTel = it.service_tel
                // Writes the inherited tel field. If the config has no number, tel keeps its
                // earlier value.
                tel = "<a href=http://www.service_tel.com> ${it.service_tel}</a>"
            }
        }

        title = "恭喜您"
        left = "立即体验"
        right = ""
    }

    override fun setDialogTip(pass_date: String) {
        tip = "获得一张<font color='#4971FF'>${pass_date}天专属会员体验卡</font><br/><br/>如您有任何健康服务需求，请您拨打会员专线：${tel}"
    }

    override fun onLeft() {

    }

    override fun onOk() {
        //跳购买页面
        val intent = Intent()
        // An explicit component in another package: startActivity throws ActivityNotFoundException
        // if that activity isn't installed.
        intent.component = ComponentName("com.garvefen.healthmgr", "com.garvefen.healthmgr.act.BuyServiceActivity")
        intent.putExtra("title", "申请会员")
        intent.putExtra("type", 2)
        intent.putExtra("isLogin", true)
        context.startActivity(intent)
    }

    override fun onCancel() {

    }

}
