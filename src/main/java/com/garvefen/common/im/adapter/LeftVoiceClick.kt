/*
 * A tap plays the voice at msg.content through PlayerVM; content must be non-null.
 */
package com.garvefen.common.im.adapter

import android.view.View
import com.garvefen.common.im.bean.ChatMsg
import com.garvefen.common.vm.PlayerVM

/**
 * 播放消息语音
 */
internal class LeftVoiceClick(private val msg: ChatMsg) : (View) -> Unit {
    override fun invoke(p1: View) {
        PlayerVM.play(msg.content!!)
    }
}
