/*
 * Plays the message content through PlayerVM; null content throws on tap.
 */
package com.garvefen.common.adapter

import android.view.View
import com.garvefen.common.im.bean.ChatMsg
import com.garvefen.common.vm.PlayerVM

internal class PlayMsgClick(private val t: ChatMsg) : Function1<View, Unit> {
    override fun invoke(it: View) {
        PlayerVM.play(t.content!!)
    }
}
