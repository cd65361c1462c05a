/*
 * Shows a centered popup with three outlined, rounded buttons (cancel, close room and exit room),
 * each forwarding its click to the optional listener.
 */
package com.garvefen.roommeet.call.dialog

import android.content.Context
import android.widget.TextView
import com.blankj.utilcode.util.ScreenUtils
import com.lxj.xpopup.core.CenterPopupView
import com.garvefen.common.androidktx.core.click2
import com.garvefen.common.util.DensityUtil
import com.garvefen.common.widget.background.CxydRoundBackground
import com.garvefen.roommeet.R

/**
 * The listener is read at click time, so reassigning it while the popup is open takes effect on
 * the next click.
 */
class CloseRoomDialog(context: Context, var listener: OnClickListener?) : CenterPopupView(context) {

    override fun getImplLayoutId(): Int {
        return R.layout.dialog_room_close
    }

    override fun onCreate() {
        super.onCreate()
        findViewById<TextView>(R.id.btnCancel).apply {
            CxydRoundBackground.with(context)
                    .solid(R.color.white)
                    .stroke(1, R.color.color_dfdfdf)
                    .corner(22)
                    .into(this)
            // Cancel is the only button that dismisses the popup itself, and it still closes when
            // the listener is null.
            click2 {
                listener?.onCancelClick()
                dismiss()
            }
        }

        findViewById<TextView>(R.id.closeRoom).apply {
            CxydRoundBackground.with(context)
                    .solid(R.color.white)
                    .stroke(1, R.color.color_fb4924)
                    .corner(22)
                    .into(this)
            // Close and exit do not dismiss, so the popup stays up until the listener closes it.
            click2 {
                listener?.onCloseRoom()
            }
        }

        findViewById<TextView>(R.id.exitRoom).apply {
            CxydRoundBackground.with(context)
                    .solid(R.color.white)
                    .stroke(1, R.color.color_477EFE)
                    .corner(22)
                    .into(this)
            click2 {
                listener?.onExitRoom()
            }
        }

    }
    interface OnClickListener {
        fun onExitRoom()
        fun onCloseRoom()
        fun onCancelClick()
    }
    /**
     * Uses the shorter screen side minus 96dp, so the popup has the same width in portrait and
     * landscape.
     */
    override fun getPopupWidth(): Int {
        return Math.min(ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight()) - DensityUtil.dip2px(context, 96f)
    }
}
