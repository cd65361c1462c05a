/*
 * Finishes a recall. On success it posts the recalled message id on ActionReload. It then posts
 * the target id on UpdateConversationFriend for private chats or UpdateConversation otherwise, so
 * listeners can refresh. Failure shows a toast.
 */
package com.garvefen.common.adapter

import android.view.Gravity
import com.blankj.utilcode.util.ToastUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Message
import io.rong.message.RecallNotificationMessage

class RecallSuccessCallback(
    private val message: Message,
    private val adapter: ChatAdapter,
    private val targetId: String
) : RongIMClient.ResultCallback<RecallNotificationMessage>() {
    override fun onSuccess(p0: RecallNotificationMessage?) {
        // The reload event is always posted before the conversation update.
        LiveEventBus.get("ActionReload").post(message.messageId)
        if (adapter.isPrivate()) {
            LiveEventBus.get("UpdateConversationFriend").post(targetId)
        } else {
            LiveEventBus.get("UpdateConversation").post(targetId)
        }
    }

    override fun onError(p0: RongIMClient.ErrorCode?) {
        ToastUtils.make().setGravity(Gravity.CENTER,0,0).show("撤回失败")
    }
}
