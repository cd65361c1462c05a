/*
 * Holds a serializable, flat copy of a RongCloud IM message for display. fromMessage copies the
 * envelope fields and takes the text, extra and sender info from text or recall-notice content.
 * make builds an outgoing text entry in SENDING state. getDisplayContent reads the JSON in extra
 * to choose a preview label, and otherwise returns content.
 */
package com.garvefen.common.im.bean

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message
import io.rong.imlib.model.UserInfo
import io.rong.message.RecallNotificationMessage
import io.rong.message.TextMessage
import java.io.Serializable

/**
 * Every field defaults to null except content (empty) and conversation_type (GROUP), so an entry
 * built by make counts as a group message.
 */
data class ChatMsg(
    var content: String? = "",//消息内容 RC:TxtMsg
    var local_url: String? = null,//语音本地路径
    var extra: String? = null,
    var conversation_type: Conversation.ConversationType? = Conversation.ConversationType.GROUP, //会话类型
    var message_direction: Message.MessageDirection? = null,//消息方向
    var message_id: Int? = null,//消息Id
    var object_name: String? = null,//消息类型
    var received_time: Long? = null,//接收消息的时间戳
    var sent_time: Long? = null,//发送消息的时间戳
    var sender_user_id: Long? = null,//发送消息的用户Id
    var sent_status: Message.SentStatus? = null,//发送状态
    var target_id: String? = null,//融云返回id
    var userInfo: UserInfo? = null
    ): Serializable {
    companion object {
        fun fromMessage(msg: Message): ChatMsg {
            // The sender id is parsed with toLong, so a non-numeric id throws
            // NumberFormatException.
            var chatMsg = ChatMsg(
                conversation_type = msg.conversationType, message_direction = msg.messageDirection, message_id = msg.messageId,
                object_name = msg.objectName, received_time = msg.receivedTime, sent_time = msg.sentTime, sender_user_id = msg.senderUserId.toLong(),
                sent_status = msg.sentStatus, target_id = msg.targetId
            )
            var content = msg.content
            // The first two branches use hard casts, which throw ClassCastException on mismatched
            // content. Any other type uses a safe cast, so non-text content leaves content empty
            // and extra null.
            when(msg.objectName){
                "RC:TxtMsg" ->{
                    (content as TextMessage).apply {
                        chatMsg.content = this.content
                        chatMsg.extra = this.extra
                        chatMsg.userInfo = this.userInfo
                    }
                }
                "RC:RcNtf" ->{
                    (content as RecallNotificationMessage).apply {
                        // Here extra stays null, so getDisplayContent shows the recall text as is.
                        chatMsg.content = this.recallContent
                        chatMsg.userInfo = this.userInfo
                    }
                }
                else ->{
                    (content as? TextMessage)?.apply {
                        chatMsg.content = this.content
                        chatMsg.extra = this.extra
                        chatMsg.userInfo = this.userInfo
                    }
                }
            }
            return  chatMsg
        }
        /**
         * path fills both content and local_url. message_id and received_time stay null.
         */
        fun make(path:String,targetId: String,sentId:Long,extra:String): ChatMsg {
            return ChatMsg(
                message_direction=Message.MessageDirection.SEND,
                object_name = "RC:TxtMsg", sent_time = System.currentTimeMillis(), sender_user_id = sentId,
                sent_status = Message.SentStatus.SENDING, content = path,local_url = path,target_id=targetId,extra = extra
            )
        }
    }

    /**
     * Only entries from fromMessage can match, since make always sets RC:TxtMsg.
     */
    fun isRecall(): Boolean {
        return  object_name == "RC:RcNtf"
    }

    fun getDisplayContent(): String {
        //解析自定义消息类型
        var extraInfo = extra?.let {
            // For example, an extra of {"message_type":"image"} gives "[图片]".
            GsonBuilder().setLenient().setDateFormat("yyyy-MM-dd HH:mm:ss").create().fromJson<ExtraInfo>(it, object : TypeToken<ExtraInfo?>() {}.type)
        }
        // A null extra falls through to content. Null content, as a recall of a non-text message
        // has, gives an empty text.
        return when (extraInfo?.message_type) {
            "voice" -> {
                "[语音]"
            }
            "image" -> {
                "[图片]"
            }
            "video" -> {
                "[视频]"
            }
            "file" -> {
                "[文件]"
            }

            "summary" -> {
                "[小结]"
            }
            else -> content ?: ""
        }
    }
}
