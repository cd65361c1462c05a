/*
 * Handles a long press on a chat message by showing an attached XPopup menu of the given entries.
 * Picking the copy entry puts the content on the clipboard. Picking the recall entry asks the
 * adapter to cancel the message, but only within a time limit.
 */
package com.garvefen.common.adapter

import android.view.Gravity
import android.view.View
import com.blankj.utilcode.util.ToastUtils
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.enums.PopupPosition
import com.garvefen.common.global.ClipboardUtils
import com.garvefen.common.im.bean.ChatMsg

internal class ProcessLongPressClick(
    private val position: Int,
    private val adapter: ChatAdapter,
    private val builder: XPopup.Builder,
    private val menus: Array<String>,
    private val t: ChatMsg
) : Function1<View, Boolean> {
    override fun invoke(v: View): Boolean {
            // The last two rows open the menu upward; with 10 items, positions 8 and 9 do.
            if (position >= adapter.data.size - 2) {
                builder.popupPosition(PopupPosition.Top)
            }
            // Only the picked entry's text selects the action; other entries do nothing.
            builder.asAttachList(menus, null) { position, text ->
                when (text) {
                    "复制" -> {
                        ClipboardUtils.copyText(t.content)
                    }
                    "撤回" -> {
                        // 120000 ms is two minutes. A message sent 90 s ago is recalled, while one
                        // sent 130 s ago only shows a toast. A null sent_time throws.
                        if (System.currentTimeMillis() - t.sent_time!! > 120000L) {
                            ToastUtils.make().setGravity(Gravity.CENTER,0,0)
                                .show("只能撤回2分钟内的消息")
                        } else {
                            // Without a message_id the recall is skipped with no message shown.
                            if (t.message_id != null) {
                                adapter.cancelMsg(
                                    v.context,
                                    t.message_id!!,
                                    t.extra,
                                    t.target_id!!
                                )
                            }
                        }
                    }
                }
            }.show()
            // Returning true marks the long press as handled.
            return true
    }
}
