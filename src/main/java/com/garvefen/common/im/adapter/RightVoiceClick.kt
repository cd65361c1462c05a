/*
 * A tap plays local_url through PlayerVM when it is non-empty, otherwise msg.content, which must
 * then be non-null.
 */
package com.garvefen.common.im.adapter

import android.view.View
import com.garvefen.common.im.bean.ChatMsg
import com.garvefen.common.vm.PlayerVM

internal class RightVoiceClick(private val msg: ChatMsg) : (View) -> Unit {
    override fun invoke(p1: View) {
        PlayerVM.play((if (msg.local_url.isNullOrEmpty()) msg.content else msg.local_url)!!)
    }
}
