package com.garvefen.common.im

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import com.garvefen.common.im.bean.ExtraInfo
import com.garvefen.common.im.bean.RoomRemindContent
import com.garvefen.common.im.bean.User
import com.garvefen.standin.StandInTest
import com.google.gson.Gson
import io.rong.imlib.RongIMClient
import io.rong.imlib.RongRelay
import io.rong.imlib.model.Conversation.ConversationType
import io.rong.message.TextMessage
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * DoctorApp's start registers one receiver per conversation type (DoctorApp.beforeInitIM) and IMManager.init
 * hands each received message to the one for its type. With no screen open, each receiver shows a
 * notification whose title tells which one it was.
 */
@RunWith(RobolectricTestRunner::class)
class ImReceiveTest {

    companion object {
        // DoctorApp reads the server when it starts: point it at 127.0.0.1 (nothing listens; requests fail).
        @BeforeClass
        @JvmStatic
        fun pointAppAtLocalhost() {
            System.setProperty("healthapp.server", "http://127.0.0.1:" + StandInTest.port)
        }

        @AfterClass
        @JvmStatic
        fun clearServer() {
            System.clearProperty("healthapp.server")
        }
    }

    @Test
    fun eachConversationTypeReachesItsReceiver() {
        RongRelay.reset()
        RongIMClient.connect(RongRelay.issueToken("88"), ImConnectListener())
        val extra = Gson().toJson(
            ExtraInfo(User(customer_name = "会员甲", customer_id = 7), group_name = "健康群", message_type = "text")
        )
        RongRelay.deliver(ConversationType.GROUP, "G1", "7", TextMessage.obtain("群里的话").apply { this.extra = extra })
        RongRelay.deliver(ConversationType.PRIVATE, "7", "7", TextMessage.obtain("私聊的话").apply { this.extra = extra })
        RongRelay.deliver(ConversationType.SYSTEM, "9", "9", RoomRemindContent().apply {
            msgType = "TYPE_MEETING:MEETING"
            operate = 1
            roomId = 5L
        })
        RongRelay.deliver(
            ConversationType.PUSH_SERVICE, "9", "9", "RC:HealthCustomerMsg",
            """{"msgType":"TYPE_DOCTOR:NEW_APPOINT","value":"您有新的预约"}"""
        )
        shadowOf(Looper.getMainLooper()).idle()

        val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        val titles = shadowOf(manager).allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }
        // GroupMessage: the group name; PrivateMessage: the sender; SystemMessage -> RoomMeetExtension: the
        // meeting text; PrivateAndUnusedIdMessage: the push's value.
        assertEquals(setOf("健康群", "会员甲", "您有一个新建会议", "您有新的预约"), titles.toSet())
    }
}
