/*
 * Shows a chat message's long-press menu as an XPopup attach list built from menus. The copy item
 * puts msg.content on the clipboard, and the recall item hands the message to adapter.cancelMsg.
 */
package com.garvefen.common.im.adapter

import android.view.Gravity
import android.view.View
import com.blankj.utilcode.util.ToastUtils
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.enums.PopupPosition
import com.garvefen.common.global.ClipboardUtils
import com.garvefen.common.im.bean.ChatMsg

internal class LongPressAction(
    private val position: Int,
    private val adapter: ChatAdapter,
    private val builder: XPopup.Builder,
    private val menus: Array<String>,
    private val msg: ChatMsg
) : (View) -> Unit {
    override fun invoke(it: View) {
        //最下边的两条消息长按菜单滑动到上方
        if (position >= adapter.data.size - 2)
            // The last two positions of adapter.data open the menu upward; for example, with 10
            // messages, positions 8 and 9 do.
            builder.popupPosition(PopupPosition.Top) //菜单显示在上边
        builder
            .asAttachList(menus, null)
            { _, text ->
                if (text == "复制") {
                    ClipboardUtils.copyText(msg.content)
                } else if (text == "撤回") {
                    //只能撤回2分钟内的消息
                    if (System.currentTimeMillis() - msg.sent_time!! > 2 * 60 * 1000) {
                        // Only messages sent within 2 * 60 * 1000 = 120000 ms can be recalled;
                        // sent_time must be non-null here.
                        ToastUtils.make().setGravity(Gravity.CENTER, 0, 0)
                            .show("只能撤回2分钟内的消息")
                        return@asAttachList
                    }
                    msg.message_id?.also { id ->

                        adapter.cancelMsg(
                            it.context, id,
                            msg.extra, msg.target_id!!
                        )
                    }
                }
            }
            .show()
    }
}
