/*
 * Shared base for the customer-status prompts. Each subclass sets the title, tip, button labels
 * and extras in initData, and may finish the text in setDialogTip. show builds a ConfirmDialogThr
 * from those fields and passes this object as the button callback, so presses reach the subclass's
 * onLeft, onOk and onCancel. The popup can't be dismissed by back presses or outside touches, and
 * dialPhone dials the configured service number.
 */
package com.garvefen.common.customerstatus.dialog

import android.content.Context
import android.view.Gravity
import com.blankj.utilcode.util.ToastUtils
import com.lxj.xpopup.XPopup
import com.garvefen.common.Util
import com.garvefen.common.customerstatus.ExecuteStatusCallBack
import com.garvefen.common.util.MDialog
import com.garvefen.common.vm.AppVm

abstract class BaseTypeDialog(val context: Context) : MDialog.MDialogCallBack {

    var executeStatusCallBack: ExecuteStatusCallBack? = null

    var showClose: Boolean = false


    /**
     * 顶部的图标
     */
    var topIconId: Int = 0

    /**
     * 顶部的背景图
     */
    var topViewId: Int = 0

    var title: String = ""
    var tip: String = ""

    //左按钮
    var left: String = ""

    //右按钮
    var right: String = ""

    var tel: String = ""

    /**
     * 卡片信息
     */
    val cardInfos: MutableList<String> = mutableListOf<String>()

    /**
     * initData runs during base construction, and the fields above are initialized first because
     * they are declared earlier; moving any of them below this block would reset what initData
     * assigned.
     */
    init {
        initData()
    }

    abstract fun initData()

    abstract fun setDialogTip(pass_date: String);

    open fun show() {
        if (isShowDialog()) {
            val dialog = ConfirmDialogThr(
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

    /**
     * An empty tip suppresses the dialog, so subclasses that build tip only in setDialogTip show
     * nothing unless it ran first.
     */
    fun isShowDialog(): Boolean {
        return tip.isNotEmpty()
    }

    fun dialPhone() {
        // With no config loaded, or one without a service phone, the user gets a toast and no
        // call is placed.
        val config = AppVm.config.value
        if (config?.service_tel == null) {
            ToastUtils.make().setGravity(Gravity.CENTER, 0, 0).show("电话获取失败")
            return
        }
        Util.callWithPermission(
                context,
                config.service_tel!!
        )
    }

}
