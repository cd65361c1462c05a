/*
 * Shows a centered confirm popup whose title, message and two button labels come from the
 * constructor. It reports the tapped button through optional listeners and then closes.
 */
package com.garvefen.roommeet.call.dialog

import android.content.Context
import android.widget.TextView
import com.blankj.utilcode.util.ScreenUtils
import com.lxj.xpopup.core.CenterPopupView
import com.lxj.xpopup.interfaces.OnCancelListener
import com.lxj.xpopup.interfaces.OnConfirmListener
import com.garvefen.common.util.DensityUtil
import com.garvefen.common.widget.background.CxydRoundBackground
import com.garvefen.common.widget.background.GradientColor
import com.garvefen.roommeet.R

class ConfirmDialog(context: Context, var tit:String,var cont:String,var cancelVal:String, var confirmVal:String) : CenterPopupView(context) {

    /**
     * Both listeners are read only when a button is tapped, so they can be set before or after the
     * popup is shown.
     */
    var cancelListener: OnCancelListener? = null
    var confirmListener: OnConfirmListener? = null
    override fun getImplLayoutId(): Int {
        return R.layout.dialog_room_confirm
    }

    override fun onCreate() {
        super.onCreate()
        findViewById<TextView>(R.id.title).text = tit
        findViewById<TextView>(R.id.content).text = cont
        // The confirm button gets a vertical gradient fill and the cancel button only a thin
        // outline, both with a corner radius of 22.
        findViewById<TextView>(R.id.tvConfirm).apply {
            CxydRoundBackground.with(this.context)
                .corner(22)
                .gradient(GradientColor.Builder.with(this.context, -1)
                    .startColor(R.color.color_7197fe)
                    .endColor(R.color.color_4971ff)
                    .angle(270).build())
                .into(this)
        }
        findViewById<TextView>(R.id.tvCancel).apply {
            CxydRoundBackground.with(this.context)
                .corner(22)
                .stroke(1,R.color.color_ededed)
                .into(this)
        }
        findViewById<TextView>(R.id.tvCancel).text = cancelVal
        findViewById<TextView>(R.id.tvConfirm).text = confirmVal
        // Each button calls its listener first and then dismisses, so a null listener simply
        // closes the popup.
        findViewById<TextView>(R.id.tvCancel).setOnClickListener {
            cancelListener?.onCancel()
            dismiss()
        }
        findViewById<TextView>(R.id.tvConfirm).setOnClickListener {
            confirmListener?.onConfirm()
            dismiss()
        }
    }

    /**
     * Replaces both listeners at once, so passing only a confirm listener clears any cancel
     * listener set earlier.
     */
    fun setListener(confirmListener: OnConfirmListener? =null, cancelListener: OnCancelListener? = null){
        this.cancelListener = cancelListener
        this.confirmListener = confirmListener
    }

    /**
     * Takes the shorter screen side minus 96dp, so the width stays the same after rotation.
     */
    override fun getPopupWidth(): Int {
        return Math.min(ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight()) - DensityUtil.dip2px(context, 96f)
    }
}
