/*
 * Confirms leaving a room with a centered two-button popup whose width follows the screen's
 * shorter side. Each button gets its own rounded background, and taps go to the optional
 * OnClickListener. Cancel notifies the listener and dismisses, while confirm only notifies, so the
 * popup stays open until something else closes it.
 */
package com.garvefen.roommeet.call.dialog

import android.content.Context
import android.graphics.Color
import android.widget.TextView
import com.blankj.utilcode.util.ScreenUtils
import com.lxj.xpopup.core.CenterPopupView
import com.garvefen.common.androidktx.core.click2
import com.garvefen.common.util.DensityUtil
import com.garvefen.common.widget.background.CxydRoundBackground
import com.garvefen.common.widget.background.GradientColor
import com.garvefen.roommeet.R

class RoomExitDialog : CenterPopupView {

    constructor(context: Context, listener: OnClickListener?) : super(context) {
        this.listener = listener
    }

    /**
     * Declared after the constructor, but the initializer runs before the secondary constructor
     * body, so the null default does not overwrite the value passed in.
     */
    var listener: OnClickListener? = null

    override fun getImplLayoutId(): Int {
        return R.layout.dialog_room_exit
    }

    override fun onCreate() {
        super.onCreate()
        findViewById<TextView>(R.id.btnCancel).let {
            CxydRoundBackground.with(it.context)
                .solid(R.color.white)
                .stroke(1, R.color.color_dfdfdf)
                .corner(22)
                .into(it)
            it.click2 {
                listener?.onCancelClick()
                dismiss()
            }
        }
        findViewById<TextView>(R.id.btnConfirm).let {

            CxydRoundBackground.with(it.context)
                .gradient(
                    GradientColor.Builder.with(it.context,Color.WHITE)
                        .startColor(R.color.color_7197fe)
                        .endColor(R.color.color_4971ff)
                        .angle(270)
                        .build()
                )
                .corner(22)
                .into(it)
            it.click2 {
                listener?.onConfirmClick()
            }
        }
    }

    override fun getPopupWidth(): Int {
        // Like NoticeDialog, this subtracts 96 dp from the shorter screen side, e.g. 720 px minus
        // 192 px at density 2 gives 528 px.
        return ScreenUtils.getScreenWidth().coerceAtMost(ScreenUtils.getScreenHeight()) - DensityUtil.dip2px(context,96f)
    }

    interface OnClickListener {
        fun onCancelClick()
        fun onConfirmClick()
    }
}
