/*
 * Holds one serializable chat message for display, built either from a RongIM Message by
 * fromMessage or by make for a text message this side is about to send. fromMessage copies the
 * envelope fields first and then fills content, extra and userInfo according to the object name.
 * isRecall reads object_name, and getDisplayContent reads extra, to decide how the message is
 * shown.
 */
package com.garvefen.common.bean

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.garvefen.common.androidktx.core.loge
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message
import io.rong.imlib.model.UserInfo
import io.rong.message.RecallNotificationMessage
import io.rong.message.TextMessage
import java.io.Serializable

data class ChatMsg(
        var content: String? = "",
        var local_url: String? = null,
        var extra: String? = null,
        var conversation_type: Conversation.ConversationType? = Conversation.ConversationType.GROUP, //单聊or群聊
        var message_direction: Message.MessageDirection? = null, //收or发
        var message_id: Int? = null,
        var object_name: String? = null,
        var received_time: Long? = null, //接收时间
        var sent_time: Long? = null, //发送时间
        var sender_user_id: Long? = null,//用户ID 或者 顾问ID
        var sent_status: Message.SentStatus? = null,
        var target_id: String? = null,
        var userInfo: UserInfo? = null
) : Serializable {
    /**
     * A message counts as recalled only when its object name is the recall-notification type that
     * fromMessage copies from the Message.
     */
    fun isRecall(): Boolean {
        return object_name == "RC:RcNtf"
    }

    companion object {
        fun fromMessage(msg: Message): ChatMsg {
            // The content starts as an empty string, and the sender id must convert to Long here.
            val chatMsg = ChatMsg("", conversation_type = msg.conversationType, message_direction = msg.messageDirection, message_id = msg.messageId, object_name = msg.objectName, received_time = msg.receivedTime, sent_time = msg.sentTime, sender_user_id = msg.senderUserId.toLong(), sent_status = msg.sentStatus, target_id = msg.targetId)
            val content = msg.content
            // The two named cases cast without checking, so they rely on the object name matching
            // the content class. Any other object name copies text fields only when the content is
            // a TextMessage, leaving content empty and userInfo null otherwise.
            when (msg.objectName) {
                "RC:TxtMsg" -> {
                    val text = content as TextMessage
                    chatMsg.content = text.content
                    chatMsg.extra = text.extra
                    chatMsg.userInfo = text.userInfo
                }
                "RC:RcNtf" -> {
                    val recallMessage = content as RecallNotificationMessage
                    chatMsg.content = recallMessage.recallContent
                    chatMsg.userInfo = recallMessage.userInfo
                    loge(this, "识别到撤回消息：isRecall()： ${chatMsg.object_name}  content: ${chatMsg.content} msgId: ${chatMsg.message_id}")
                }
                else -> {
                    if (content is TextMessage) {
                        val text = content as TextMessage
                        chatMsg.content = text.content
                        chatMsg.extra = text.extra
                        chatMsg.userInfo = text.userInfo
                    }
                }
            }
            return chatMsg
        }

        fun make(path: String, targetId: String, sentId: Long, extra: String): ChatMsg {
            // The path goes into both content and local_url. The message starts as SEND with
            // SENDING status, is stamped with the current time, and keeps the GROUP conversation
            // default.
            return ChatMsg(path, path, extra, message_direction = Message.MessageDirection.SEND, object_name = "RC:TxtMsg", sent_time = System.currentTimeMillis(), sender_user_id = sentId, sent_status = Message.SentStatus.SENDING, target_id = targetId)
        }
    }

    fun getDisplayContent(): String {
        // Lenient Gson turns extra into ExtraInfo, and only message_type is read. For example,
        // {"message_type":"image"} yields "[图片]" whatever content holds.
        val exInfo = extra?.let { GsonBuilder().setLenient().setDateFormat("yyyy-MM-dd HH:mm:ss").create().fromJson<ExtraInfo>(it, object : TypeToken<ExtraInfo>() {}.type) }
        // A null extra makes exInfo null and falls through to the message text,
        // and unlisted types throw if content is null.
        return when (exInfo?.message_type) {
            "video" -> "[视频]"
            "summary" -> "[小结]"
            "image" -> "[图片]"
            "voice" -> "[语音]"
            "file" -> "[文件]"
            else -> content!!
        }
    }
}
