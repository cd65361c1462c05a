/*
 * Shows a centered XPopup welcome dialog from the dialog_welcome layout. onCreate fills the title,
 * subtitle and optional body image from the constructor arguments. Once the dialog has been
 * dismissed, the attached callback is told to post the next task, so welcome prompts chain into
 * the following status step.
 */
package com.garvefen.common.customerstatus.dialog

import android.content.Context
import android.widget.ImageView
import android.widget.TextView

import com.lxj.xpopup.core.CenterPopupView
import com.garvefen.common.R
import com.garvefen.common.customerstatus.ExecuteStatusCallBack

/**
 * 欢迎提示dialog
 */
class WelcomeDialog(context: Context, private val titleVal:String, private val contentVal:String, private val bodyBgId:Int) : CenterPopupView(context) {

    private lateinit var body: ImageView
    private lateinit var title: TextView
    private lateinit var content: TextView

    var executeStatusCallBack : ExecuteStatusCallBack? = null


    override fun onCreate() {
        super.onCreate()
        body = findViewById(R.id.dialog_body)
        title = findViewById(R.id.dialog_title)
        content = findViewById(R.id.dialog_sub_title)
        // A bodyBgId of 0 means no image, and the layout's own drawable stays.
        if (bodyBgId != 0) body.setImageDrawable(resources.getDrawable(bodyBgId))

        title.text = titleVal
        content.text =contentVal
    }

    override fun getImplLayoutId(): Int {
        return R.layout.dialog_welcome
    }

    override fun doAfterDismiss() {
        super.doAfterDismiss()
        executeStatusCallBack?.postNextTask()
    }
}
