/*
 * Asks the user to confirm a scheduled room meeting. It shows the meeting's start time and name on
 * a rounded card with a gradient background. The choice goes to block, true for confirm and false
 * for cancel, and the popup then closes.
 */
package com.garvefen.roommeet.call.dialog

import android.content.Context
import android.graphics.Color
import android.widget.TextView
import com.blankj.utilcode.util.TimeUtils
import com.lxj.xpopup.core.CenterPopupView
import com.qmuiteam.qmui.layout.QMUIRelativeLayout
import com.garvefen.common.androidktx.widget.ShapeTextView
import com.garvefen.common.widget.background.CxydRoundBackground
import com.garvefen.common.widget.background.GradientColor
import com.garvefen.roommeet.R

class RemindRoomMeetDialog : CenterPopupView {

    /**
     * Milliseconds since the epoch, formatted in onCreate as yyyy/MM/dd-HH:mm using the device's
     * default time zone.
     */
    var roomTime: Long = 0

    var roomName: String

    /**
     * Called once per button tap and before dismiss, so the caller learns the outcome; closing the
     * popup any other way never calls it.
     */
    var block: (flag: Boolean) -> Unit

    constructor(
        context: Context,
        roomTime: Long,
        roomName: String,
        block: (flag: Boolean) -> Unit
    ) : super(context) {
        this.roomTime = roomTime
        this.roomName = roomName
        this.block = block
    }

    override fun getImplLayoutId(): Int {
        return R.layout.dialog_remind_room
    }

    override fun onCreate() {
        super.onCreate()
        //设置圆角渐变背景
        findViewById<QMUIRelativeLayout>(R.id.dialog_body).run {
            // The card gets corner radius 10 and a 1-unit white stroke, and its gradient runs from
            // color_d8e6ff to white at angle 270; startColor and endColor take color resource ids.
            CxydRoundBackground.with(context)
                .corner(10)
                .gradient(
                    GradientColor
                        .Builder.with(context, Color.WHITE)
                        .startColor(R.color.color_d8e6ff)
                        .endColor(R.color.white)
                        .angle(270)
                        .build()
                )
                .stroke(1, R.color.white)
                .into(this)
        }
        findViewById<TextView>(R.id.roomTimeVal).text = TimeUtils.millis2String(
            roomTime,
            TimeUtils.getSafeDateFormat(
                "yyyy/MM/dd-HH:mm"
            )
        )
        findViewById<TextView>(R.id.roomTitVal).text = roomName

        findViewById<TextView>(R.id.tvConfirm).setOnClickListener {
            block.invoke(true)
            dismiss()
        }

        findViewById<ShapeTextView>(R.id.tvCancel).setOnClickListener {
            block.invoke(false)
            dismiss()
        }

    }
}
