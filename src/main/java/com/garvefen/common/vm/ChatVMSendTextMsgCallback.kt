/*
 * Handles the IM client's send result for a group text message. On success a sent row is rebuilt
 * as a group message, and what happens next depends on the case. A resend reloads history instead
 * of editing the list, a send with no path appends the row, and a send tied to a local path marks
 * the matching pending row as sent. Every success then posts a conversation refresh and passes the
 * row to the view model's uploadMsg, and every error reloads history.
 */
package com.garvefen.common.vm

import com.blankj.utilcode.util.LogUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garvefen.common.im.bean.ChatMsg

import io.rong.imlib.IRongCallback
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message
import io.rong.message.TextMessage

class ChatVMSendTextMsgCallback(
    private val resend: Boolean,
    private val groupImId: String,
    private val msg: TextMessage,
    private val sendTime: Long,
    private val vm: ChatVM,
    private val path: String?,
    private val content: String
) : IRongCallback.ISendMessageCallback {
    override fun onAttached(message: Message?) {}

    override fun onSuccess(message: Message?) {
        LogUtils.d("==========消息发送成功，message_id: ${message!!.messageId} ,resend: $resend")
        val message1 =
            Message.obtain(groupImId, Conversation.ConversationType.GROUP, msg).apply {
                setMessageId(message.messageId)
                sentTime = sendTime
                receivedTime = System.currentTimeMillis()
                senderUserId = "${vm.user.realId.toString()}"
            }
        val chatMsg = ChatMsg.fromMessage(message1).apply {
            sent_status = Message.SentStatus.SENT
        }.also {
            if (resend) vm.loadHistoryMessages(true)
            else vm.listData.value!!.run {
                // The resend case is already taken by the if above, so here only path decides:
                // null appends, and non-null updates in place.
                if ((path == null && !resend)) {
                    add(it)
                } else {
                    // Mark pending local uploads as sent
                    forEach { msg ->
                        if (msg.local_url != null && msg.local_url!!.isNotEmpty() && msg.local_url == path) {
                            // return@forEach only moves to the next item; only the pending row
                            // whose local path matches this send is updated.
                            if (msg.message_id == null && msg.sent_status == Message.SentStatus.SENDING) {
                                // The pending row stays at its position and receives the sent
                                // content and the IM message id, so it no longer matches the
                                // pending test.
                                msg.content = content
                                msg.message_id = message.messageId
                                msg.sent_status = Message.SentStatus.SENT
                                return@forEach
                            }
                        }
                    }
                }
                vm.listData.postValueAndSuccess(this)
            }
        }

        LiveEventBus.get<Any>("UpdateConversation").post(groupImId)
        vm.uploadMsg(chatMsg)
    }

    override fun onError(message: Message?, errorCode: RongIMClient.ErrorCode?) {
        LogUtils.e("==========消息发送出错 message_id:${message!!.messageId} ,resend:$resend ,value:${errorCode?.value} ,message:${errorCode?.message}")
        // On failure the list is not edited directly; history is reloaded with the same true
        // argument the resend path uses.
        vm.loadHistoryMessages(true)
    }
}
