/*
 * Centered confirmation dialog that shows content with cancel and confirm buttons, where confirm
 * runs onConfirm before dismissing.
 */
package com.garvefen.common.widget

import android.content.Context
import com.lxj.xpopup.core.CenterPopupView
import com.garvefen.common.R
import com.garvefen.common.androidktx.core.click
import kotlinx.android.synthetic.main.popup_confirm.view.*

class ConfirmPop(
    context: Context,
    var content: CharSequence,
    var onConfirm: () -> Unit,
    var confirmText: String = "确定"
) : CenterPopupView(context) {
    override fun getImplLayoutId(): Int {
        return R.layout.popup_confirm
    }

    // Caps the dialog at 90% of the base popup's height limit, e.g. 1000 px becomes 900.
    override fun getMaxHeight(): Int {
        return (super.getMaxHeight() * 0.9f).toInt()
    }

    override fun onCreate() {
        super.onCreate()
        tvContent.text = content
        tvConfirm.text = confirmText
        tvCancel.click {
            dismiss()
        }
        tvConfirm.click {
            // Runs before dismiss, so the callback executes while the dialog is still shown.
            onConfirm.invoke()
            dismiss()
        }
    }
}
