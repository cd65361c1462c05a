/*
 * On a tap, it hides the view given to the constructor, not the tapped one, and posts msg on the
 * ResendMsg LiveEventBus channel.
 */
package com.garvefen.common.im.adapter

import android.view.View
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.im.bean.ChatMsg

internal class FailIconClick(
    private val view: View,
    private val msg: ChatMsg
) : (View) -> Unit {
    override fun invoke(p1: View) {
        view.gone()
        LiveEventBus.get<ChatMsg>("ResendMsg").post(msg)
    }
}
