/*
 * On tap, hides the view passed as thisApply and posts the message on the ResendMsg event for a
 * listener to resend.
 */
package com.garvefen.common.adapter

import android.view.View
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.im.bean.ChatMsg

internal class ResendMsgClick(private val thisApply: View, private val t: ChatMsg) : Function1<View, Unit> {
    override fun invoke(v: View) {
            thisApply.gone()
            LiveEventBus.get("ResendMsg").post(t)
    }
}
