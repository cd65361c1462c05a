/*
 * Takes the IM client's returned Message for a group text and appends a matching row to the view
 * model's list. The row is a fresh group message that wraps the same text, copies the returned id
 * and the caller's send time, names the current user as sender and is marked sent. Errors are
 * ignored.
 */
package com.garvefen.common.vm

import com.jeremyliao.liveeventbus.LiveEventBus
import com.garvefen.common.im.bean.ChatMsg

import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message
import io.rong.message.TextMessage

class ChatVMSendPersistedMsgCallback(
    private val groupImId: String,
    private val msg: TextMessage,
    private val sendTime: Long,
    private val vm: ChatVM,
    private val isResetMsgNum: Boolean
) : RongIMClient.ResultCallback<Message>() {
    override fun onSuccess(message: Message) {
        val message1 =
            Message.obtain(groupImId, Conversation.ConversationType.GROUP, msg).apply {
                setMessageId(message.messageId)
                sentTime = sendTime
                receivedTime = System.currentTimeMillis()
                senderUserId = "${vm.user.realId.toString()}"
            }
        ChatMsg.fromMessage(message1).apply {
            sent_status = Message.SentStatus.SENT
        }.let {
            vm.listData.value!!.run {
                add(it)
                vm.listData.postValueAndSuccess(this)
            }
        }
        // Only with this flag set are the extra events posted: UpdateConversation carries the
        // group id, and EndService carries the returned message's target id.
        if (isResetMsgNum) {
            LiveEventBus.get<Any>("UpdateConversation").post(groupImId)
            LiveEventBus.get<Any>("EndService").post(message.targetId)
        }

    }

    override fun onError(errorCode: RongIMClient.ErrorCode) {}
}
