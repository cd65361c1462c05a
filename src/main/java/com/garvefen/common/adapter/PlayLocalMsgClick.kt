/*
 * Plays a message's audio, preferring a non-empty local_url and otherwise the content, which must
 * then be non-null.
 */
package com.garvefen.common.adapter

import android.view.View
import com.garvefen.common.im.bean.ChatMsg
import com.garvefen.common.vm.PlayerVM

internal class PlayLocalMsgClick(private val t: ChatMsg) : Function1<View, Unit> {
    override fun invoke(it: View) {
        PlayerVM.play(if (t.local_url != null && t.local_url!!.isNotEmpty()) t.local_url!! else t.content!!)
    }
}
