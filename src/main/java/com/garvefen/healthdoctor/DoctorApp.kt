/*
 * Installs DoctorAppProxy as the app proxy when the application is created. In beforeInitIM it
 * maps each IM conversation type to its message handler and registers the RongCloud audio/video
 * plugin. Each map assignment is keyed by conversation type, so it replaces any handler already
 * stored for that type.
 */
package com.garvefen.healthdoctor

import com.garvefen.common.App
import com.garvefen.common.im.action.GroupMessage
import com.garvefen.common.im.action.PrivateAndUnusedIdMessage
import com.garvefen.common.im.action.PrivateMessage
import com.garvefen.common.im.action.SystemMessage
import com.garvefen.common.im.config.ImConfigCenter
import com.garvefen.roommeet.call.RoomMeetExtension

import io.rong.imlib.model.Conversation

class DoctorApp:App() {
    override fun onCreate() {
        super.onCreate()
        appProxy = DoctorAppProxy()
    }
    override fun beforeInitIM() {
        //注册IM消息
        ImConfigCenter.mReceiverTypeConfig.map[Conversation.ConversationType.SYSTEM]=SystemMessage()
        ImConfigCenter.mReceiverTypeConfig.map[Conversation.ConversationType.GROUP]= GroupMessage()
        // Push-service conversations get PrivateAndUnusedIdMessage, not the PrivateMessage handler
        // used for private chats.
        ImConfigCenter.mReceiverTypeConfig.map[Conversation.ConversationType.PUSH_SERVICE]=
            PrivateAndUnusedIdMessage()
        ImConfigCenter.mReceiverTypeConfig.map[Conversation.ConversationType.PRIVATE]= PrivateMessage()
        //注册融云音视频插件
        ImConfigCenter.addExtensionModule(RoomMeetExtension())

    }
}
