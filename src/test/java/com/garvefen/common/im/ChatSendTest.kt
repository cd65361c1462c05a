package com.garvefen.common.im

import android.os.Looper
import com.garvefen.common.im.bean.ExtraInfo
import com.garvefen.common.im.bean.User
import com.garvefen.common.vm.ChatVM
import com.garvefen.standin.StandInTest
import com.google.gson.Gson
import io.rong.imlib.RongIMClient
import io.rong.imlib.RongRelay
import io.rong.imlib.model.Conversation
import io.rong.message.TextMessage
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A group text sent through ChatVM.sendMsg, as the chat screen sends it, arrives at the IM relay with the
 * app's fields: the text, the sender and the ExtraInfo JSON in extra.
 */
@RunWith(RobolectricTestRunner::class)
class ChatSendTest {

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
    fun groupTextReachesTheRelayWithTheAppsFields() {
        RongRelay.reset()
        RongIMClient.connect(RongRelay.issueToken("88"), ImConnectListener())
        shadowOf(Looper.getMainLooper()).idle()
        val vm = ChatVM().apply {
            user = User(doctor_name = "王医生", doctor_id = 88, head_portrait = "http://127.0.0.1/h.png", fdtId = "3")
            groupId = "G100"
            groupName = "健康群"
        }

        vm.sendMsg("您好")
        shadowOf(Looper.getMainLooper()).idle()

        val sent = RongRelay.sent().single()
        assertEquals(Conversation.ConversationType.GROUP, sent.conversationType)
        assertEquals(listOf("G100", "88", "您好"), listOf(sent.targetId, sent.senderUserId, sent.pushContent))
        val text = sent.content() as TextMessage
        assertEquals(listOf("您好", "88", "王医生"), listOf(text.content, text.userInfo.userId, text.userInfo.name))
        val extra = Gson().fromJson(text.extra, ExtraInfo::class.java)
        assertEquals(listOf("text", "健康群", "3", 88L), listOf(extra.message_type, extra.group_name, extra.fdt_id, extra.user?.doctor_id))
    }
}
