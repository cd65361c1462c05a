/*
 * A Runnable holding a ChatActivity that scrolls its recyclerView to the last item when run; an
 * empty list is left as it is.
 */
package com.garvefen.common.act

import androidx.recyclerview.widget.RecyclerView
import com.garvefen.common.R
import com.garvefen.common.androidktx.core.scrollToEnd

/**
 * 开启咨询后延时滚动到最新一条消息。
 */
internal class ScrollToLatest(
    private val act: ChatActivity
) : Runnable {
    override fun run() {
        act.findViewById<RecyclerView>(R.id.recyclerView).scrollToEnd()
    }
}
