/*
 * Recalls a chat message in two steps: when this callback is handed the Message, it asks
 * RongIMClient to recall it with extraInfo. On success it posts ActionReload with the message id
 * so the chat screen reloads, then tells a conversation list about targetId. A failure at either
 * step shows the same centered toast.
 */
package com.garvefen.common.im.adapter

import android.view.Gravity
import com.blankj.utilcode.util.ToastUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Message
import io.rong.message.RecallNotificationMessage

/**
 * 撤回消息
 */
class CancelMsgCallback(
    private val extraInfo: String?,
    private val adapter: ChatAdapter,
    private val targetId: String
) : RongIMClient.ResultCallback<Message>() {
    override fun onSuccess(message: Message) {
        RongIMClient.getInstance().recallMessage(message, extraInfo,
            object : RongIMClient.ResultCallback<RecallNotificationMessage>() {
                override fun onSuccess(p1: RecallNotificationMessage?) {
                    // The posted id comes from message, the message being recalled.
                    LiveEventBus.get<Int>("ActionReload").post(message.messageId)//撤回后刷新聊天界面
                    // adapter.isPrivate picks the channel: UpdateConversationFriend for one-to-one
                    // chats, UpdateConversation for groups, both carrying targetId.
                    if (adapter.isPrivate) { //单聊，刷新会话列表界面
                        LiveEventBus.get<String>("UpdateConversationFriend").post(targetId)
                    } else {//群聊
                        LiveEventBus.get<String>("UpdateConversation").post(targetId)
                    }
                }

                override fun onError(errorCode: RongIMClient.ErrorCode?) {
                    ToastUtils.make().setGravity(Gravity.CENTER, 0, 0)
                        .show("撤回失败")
                }
            })
    }

    override fun onError(errorCode: RongIMClient.ErrorCode?) {
        ToastUtils.make().setGravity(Gravity.CENTER, 0, 0).show("撤回失败")
    }
}
