/*
 * A tap opens SummaryDetailActivity with msg.content, possibly null, as its summary extra.
 */
package com.garvefen.common.im.adapter

import android.view.View
import com.garvefen.common.act.SummaryDetailActivity
import com.garvefen.common.androidktx.core.startActivity
import com.garvefen.common.im.bean.ChatMsg

internal class SummaryClick(
    private val msg: ChatMsg
) : (View) -> Unit {
    override fun invoke(it: View) {
        it.context.startActivity<SummaryDetailActivity>("summary" to msg.content)
    }
}
