/*
 * Drives the chat-related screens under Robolectric against a local HTTP backend on port and
 * checks the requests they send and what they show. Each test first registers canned replies with
 * serve, prepare or openChat. It then starts an activity, taps views and polls with waitFor until
 * the asynchronous load or send has landed. Last, it asserts on the recorded requests, toasts and
 * started intents. AppVm.isDoctor and AppVm.connectData are global, so tests that change them set
 * them back in finally or at the end. RongRelay.sent() lists the outgoing IM messages and
 * RongRelay.deliver injects incoming ones.
 */
package com.garvefen.common.act

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garvefen.common.R
import com.garvefen.common.androidktx.core.sp
import com.garvefen.common.base.FragContainerActivity
import com.garvefen.common.data.AppDatabase
import com.garvefen.common.im.ImConnectListener
import com.garvefen.common.vm.AppVm
import com.garvefen.common.widget.ImgPopup
import com.garvefen.healthdoctor.utils.RouterUtil
import com.garvefen.healthdoctor.vm.DoctorVM
import com.garvefen.standin.BackendStandIn
import io.rong.imlib.RongIMClient
import io.rong.imlib.RongRelay
import io.rong.imlib.model.Conversation.ConversationType
import io.rong.imlib.model.Message
import io.rong.message.RecallNotificationMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * The gift to a connected account, the report of a send without an IM connection, the member side of the
 * chat and deleting a conversation from the push route's record list.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class ChatMoreJobsTest : ChatScreenTest() {
    @Test
    fun giftChecksTheAvailableAmounts_thenSendsAndShowsTheConfirmImage() {
        // The send-info reply sets the limits that the form checks against: 100 points, 3
        // consultations and 2 times for service 4. The empty send reply only has to be accepted.
        serve(mapOf("POST /api/customer/associate/send-info" to mapOf("customerName" to "会员乙", "customerScore" to 100,
            "customerImLimitTimes" to 3, "customerSpecialServiceTimes" to listOf(mapOf("serviceId" to 4, "serviceName" to "体检", "serviceTimes" to 2))),
            "POST /api/customer/associate/send" to ""))
        // Points the confirm image setting at the local backend so the dialog can load it. The key
        // is removed at the end of the test so later tests start without it.
        sp().edit().putString("transfer_service_confirm_alert_image", "http://127.0.0.1:$port/img/confirm.png").commit()
        // As ChatUserInfoActivity starts the gift screen, with the friend's id
        val gift = start(ConnectedAccountGivenActivity::class.java, Intent(app, ConnectedAccountGivenActivity::class.java).putExtra("friend_id", "7"))
        // Waiting for the name shows the send-info reply has been applied, so the limits are
        // loaded before the first submit.
        waitFor("the amounts") { gift.findViewById<TextView>(R.id.tv_user_name).text == "会员乙" }
        // The friend id from the intent extra goes out as a form field, not as JSON.
        assertEquals(listOf("7"), requests("/api/customer/associate/send-info").single().form["friend_id"])
        val services = gift.findViewById<RecyclerView>(R.id.rv_service)
        // The service rows come from customerSpecialServiceTimes. Row 0 is service 4, with 2 times
        // available.
        waitFor("the service row") { services.findViewHolderForAdapterPosition(0) != null }
        val serviceNum = services.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<EditText>(R.id.et_service_num)

        // more than is available is refused, each amount on its own
        gift.findViewById<EditText>(R.id.et_total_score_num).setText("101")
        tap(gift.findViewById(R.id.tv_submit))
        assertEquals("转赠分数大于可转积分", toast())
        gift.findViewById<EditText>(R.id.et_total_score_num).setText("100")
        // Score 100 equals the limit and passes. Service count 3 is over the 2 available, so the
        // service check fails, and its toast names the service.
        serviceNum.setText("3")
        tap(gift.findViewById(R.id.tv_submit))
        assertEquals("体检转赠次数大于可转次数", toast())
        // Neither refused submit reached the send endpoint.
        assertTrue(requests("/api/customer/associate/send").isEmpty())

        // within the amounts it is sent, the confirm image shows and closing it closes the screen
        serviceNum.setText("2")
        tap(gift.findViewById(R.id.tv_submit))
        waitFor("the confirm image") { ShadowDialog.getLatestDialog()?.window?.decorView?.findViewById<View>(R.id.tv_close) != null }
        // The JSON body sends the untouched consultation count as 0. The service keeps the id and
        // name it got from send-info.
        assertEquals("""{"friend_id":"7","score":100,"consultative":0,"services":[{"serviceId":4,"serviceName":"体检","serviceTimes":2}]}""",
            requests("/api/customer/associate/send").single().json)
        // Closing the confirm dialog also finishes the gift screen.
        tap(ShadowDialog.getLatestDialog().window!!.decorView.findViewById(R.id.tv_close))
        assertTrue(gift.isFinishing)
        sp().edit().remove("transfer_service_confirm_alert_image").commit()
    }

    @Test
    fun giftCountsTooLongForAnInt_areRefusedAsOverTheAvailableCount() {
        serve(mapOf("POST /api/customer/associate/send-info" to mapOf("customerName" to "会员乙", "customerScore" to 100,
            "customerImLimitTimes" to 3, "customerSpecialServiceTimes" to listOf(mapOf("serviceId" to 4, "serviceName" to "体检", "serviceTimes" to 2)))))
        val gift = start(ConnectedAccountGivenActivity::class.java, Intent(app, ConnectedAccountGivenActivity::class.java).putExtra("friend_id", "7"))
        val services = gift.findViewById<RecyclerView>(R.id.rv_service)
        waitFor("the service row") { services.findViewHolderForAdapterPosition(0) != null }
        // 99999999999 is larger than Int.MAX_VALUE (2147483647). The test expects it to be refused
        // as over the 3 available consultations.
        gift.findViewById<EditText>(R.id.et_consultative_num).setText("99999999999")
        tap(gift.findViewById(R.id.tv_submit))
        assertEquals("日常咨询转赠次数大于可转次数", toast())
        // Cleared so that the next submit gets past the consultation check and reaches the service
        // check.
        gift.findViewById<EditText>(R.id.et_consultative_num).setText("")
        services.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<EditText>(R.id.et_service_num).setText("99999999999")
        tap(gift.findViewById(R.id.tv_submit))
        assertEquals("体检转赠次数大于可转次数", toast())
        // Neither oversized count reached the send endpoint.
        assertTrue(requests("/api/customer/associate/send").isEmpty())
    }

    @Test
    fun aSendWithoutTheImConnectionIsReported_aRefusedReportIsSentAgainWhenTheConnectionComesUp() {
        // The $body entry makes the map the whole response body, so the reply carries code 99 and
        // msg busy. The test expects that reply to be kept as a refused report. chat/add accepts
        // the mirrored message.
        val chat = openChat(mapOf("POST /api/sms/imFail/notify" to mapOf("\$body" to mapOf("code" to 99, "msg" to "busy")),
            "POST /api/chat/add" to ""))
        // The IM connection reports state 2; the send warns, goes ahead and is reported to the backend
        AppVm.connectData.value = 2
        chat.findViewById<EditText>(R.id.etChat).setText("您好")
        tap(chat.findViewById(R.id.tvSend))
        assertEquals("当前网络不佳,请稍后重试", toast())
        waitFor("the report") { requests("/api/sms/imFail/notify").isNotEmpty() }
        // Gson reads untyped JSON numbers into a Map as Double, hence 0.0 and 2.0. errorType
        // equals the connection state set above, targetId is the group and userId is the signed-in
        // account.
        assertEquals(mapOf("targetId" to "G100", "userId" to "88", "type" to 0.0, "errorType" to 2.0),
            com.google.gson.Gson().fromJson(requests("/api/sms/imFail/notify").single().json, Map::class.java))

        // the backend refused it: it is stored, sent again when the IM connection comes up, and dropped once taken
        val stored = AppDatabase.getInstance(app).sendErrorMessageInfoDao()
        // The refused report is stored under user id 88. runBlocking calls the suspending DAO from
        // the test thread.
        waitFor("the stored report") { runBlocking { stored.getErrorMessageByUserId("88") }.isNotEmpty() }
        // The first backend is stopped, and a second backend on the same port answers the report
        // with true, so the retry is accepted.
        standIn.stop()
        val backend = BackendStandIn().apply { start(mapOf("POST /api/sms/imFail/notify" to true), port) }
        try {
            // Connecting as user 88 through ImConnectListener is what resends the stored reports.
            RongIMClient.connect(RongRelay.issueToken("88"), ImConnectListener())
            // An empty store means the resent report was accepted and removed.
            waitFor("the report again") { runBlocking { stored.getErrorMessageByUserId("88") }.isEmpty() }
            // The resent report carries the same JSON body as the first one.
            assertEquals(requests("/api/sms/imFail/notify").single().json, backend.requests.single().json)
        } finally {
            // Stopped in finally so that a failed wait does not leave the port taken.
            backend.stop()
        }
        // Sets the global connection state back for later tests.
        AppVm.connectData.value = 0
    }

    @Test
    fun memberSeesTheAdvisorStripAndStartsAConsultation_privateChatTalksToTheFriend() {
        // false puts the chat on the member side. The finally block sets the global back to true.
        AppVm.isDoctor = false
        try {
            // Per the assertions below, these replies give the start card (hasChat false, startIm
            // true), the advisor strip (doctorList/1) and an accepted start (chatStart true).
            val chat = openChat(mapOf("GET /new/api/customer/im/chatTimes" to mapOf("hasChat" to false, "startIm" to true, "timeCardType" to true, "times" to 3),
                "GET /new/api/customerDoctorGroup/doctorList/1" to listOf(mapOf("doctorId" to 21, "doctorName" to "李顾问")),
                "GET /new/api/customer/im/chatStart" to true, "POST /api/chat/add" to "")) {
                putExtra("group_id", "G100").putExtra("fdt_id", "3").putExtra("is_service", false)
            }
            // A member's plain chat shows the advisor strip (the advisor's detail from the strip) and a start card instead of the input
            val strip = chat.findViewById<RecyclerView>(R.id.rvDoctors)
            waitFor("the strip") { strip.findViewHolderForAdapterPosition(0) != null }
            tap(strip.findViewHolderForAdapterPosition(0)!!.itemView)
            // Tapping the strip row starts the advisor detail with doctorId 21 as a Long extra.
            assertEquals(21L, started(chat).getLongExtra("doctorId", -1))
            // The input bar stays hidden until the consultation is started.
            assertEquals(View.GONE, chat.findViewById<View>(R.id.llBottom).visibility)
            waitFor("the start card") { chat.chatVM.listData.value!!.any { it.content == "开启本次咨询" } }
            tap(row(chat, "开启本次咨询").findViewById(R.id.tv_card_start_btn))
            waitFor("the consultation started") { chat.findViewById<View>(R.id.llBottom).visibility == View.VISIBLE }
            waitFor("the start message") { RongRelay.sent().isNotEmpty() }
            // Starting the consultation sends a group text whose extra has sub_type beginService.
            assertEquals("beginService", extraOf(sentTexts().last()).sub_type)

            // the project group's private chat talks to the friend only
            val private = start(PrivateChatActivity::class.java, Intent(app, PrivateChatActivity::class.java)
                .putExtra("group_id", "G100").putExtra("service_id", "").putExtra("friend_id", 7L).putExtra("groupName", "项目群"))
            // The private chat gets friend_id as a Long and an empty service_id along with the
            // group id.
            private.findViewById<EditText>(R.id.etChat).setText("私下说")
            tap(private.findViewById(R.id.tvSend))
            // Waits for a PRIVATE message specifically, because the group chat above already sent
            // a group message.
            waitFor("the private text") { RongRelay.sent().any { it.conversationType == ConversationType.PRIVATE } }
            // The private text targets the friend's id 7, not the group G100.
            assertEquals("7", RongRelay.sent().last().targetId)
        } finally {
            AppVm.isDoctor = true
        }
    }

    @Test
    fun memberInAProjectChat_thePrivateChatButtonOpensThePrivateChat_andTheNextTapClosesIt() {
        // Member side for this test; it is set back to true in finally.
        AppVm.isDoctor = false
        try {
            val chat = openChat(emptyMap()) {
                // member_id, term_id and group_name make this a project chat, which has the
                // private chat button on the title bar.
                putExtra("group_id", "G100").putExtra("fdt_id", "3").putExtra("is_service", false).putExtra("member_id", "7")
                    .putExtra("term_id", 5L).putExtra("group_name", "项目群")
            }
            // the first tap opens the private chat of the group, the second closes it, the third opens it again
            for (opens in listOf(true, false, true)) {
                // Each tap flips the private-chat state and shows a toast saying which state it is
                // now in.
                tap(chat.titleBar().rightImageView2())
                assertEquals(if (opens) "私聊开启，仅自己可见！" else "私聊关闭！", toast())
                // nextStartedActivity removes the intent it returns from the queue. A close
                // therefore yields null, and an open yields the private chat intent carrying the
                // group id.
                val private: Intent? = shadowOf(chat).nextStartedActivity
                assertEquals(if (opens) listOf(PrivateChatActivity::class.java.name, "G100") else null,
                    private?.let { listOf(it.component!!.className, it.getStringExtra("group_id")) })
            }
        } finally {
            AppVm.isDoctor = true
        }
    }

    @Test
    fun memberChatWhoseHistoryHoldsARecall_showsTheStartCard() {
        // Member side for this test; it is set back to true in finally.
        AppVm.isDoctor = false
        try {
            // The only history is a recall notice from user 21. The start card must still be
            // added, and the recalled row must still be listed.
            val chat = openChat(mapOf("GET /new/api/customer/im/chatTimes" to mapOf("hasChat" to false, "startIm" to true, "timeCardType" to true, "times" to 3)),
                history = { RongRelay.deliver(ConversationType.GROUP, "G100", "21", RecallNotificationMessage("21", System.currentTimeMillis(), "RC:TxtMsg")) }) {
                putExtra("group_id", "G100").putExtra("fdt_id", "3").putExtra("is_service", false)
            }
            waitFor("the start card") { chat.chatVM.listData.value!!.any { it.content == "开启本次咨询" } }
            // a recall has no extra
            assertTrue(chat.chatVM.listData.value!!.any { it.isRecall() })
        } finally {
            AppVm.isDoctor = true
        }
    }

    @Test
    fun pushRouteOpensTheConsultRecords_andADeletedConversationLeavesTheListAndTheStore() {
        // Two members, each with their own IM group, and one incoming message in each group are
        // set up before any screen opens.
        prepare(mapOf("GET /new/api/doctorGroup/customerList/1" to listOf(
            mapOf("customerId" to 7, "customerCode" to "C7", "customerName" to "会员甲", "imGroupId" to "G100"),
            mapOf("customerId" to 8, "customerCode" to "C8", "customerName" to "会员乙", "imGroupId" to "G200"))), history = {
            received(member, "会员甲的话")
            RongRelay.deliver(ConversationType.GROUP, "G200", "8", io.rong.message.TextMessage.obtain("会员乙的话").apply { extra = "{}" })
        })
        // The push route of RouterUtil opens the consult records; the list fills from the IM store
        RouterUtil.routerActivity(Intent().setData(Uri.parse("app://open?isFromPush=true&targetId=G100")), app)
        // Advances the main looper by a second so the route's delayed work runs before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The route starts the records screen in FragContainerActivity, and the test starts it
        // from that recorded intent.
        val records = start(FragContainerActivity::class.java, shadowOf(app).nextStartedActivity)
        DoctorVM.getAllMembers() // as the main screen loads the members
        val list = records.findViewById<RecyclerView>(R.id.recyclerView)
        // Both conversations must be counted, and the second row laid out, before the first row is
        // deleted.
        waitFor("the conversations") { list.adapter?.itemCount == 2 && list.findViewHolderForAdapterPosition(1) != null }
        val first = list.findViewHolderForAdapterPosition(0)!!.itemView
        // The row order is not fixed, so the deleted name is captured instead of assumed.
        val name = first.findViewById<TextView>(R.id.tvName).text.toString()
        tap(first.findViewById(R.id.tv_del))
        waitFor("the row removed") { list.adapter?.itemCount == 1 }
        waitFor("the other row") { list.findViewHolderForAdapterPosition(0) != null }
        // The name is the assertion message, so a failure shows which conversation stayed in the
        // list.
        assertTrue(name, list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tvName).text != name)

        // back on the records, the deleted conversation stays deleted until a new message in it lists it again
        fun reopened() = start(FragContainerActivity::class.java, records.intent).findViewById<RecyclerView>(R.id.recyclerView)
        // Reopening with the same intent builds the list from the store again, and the deleted
        // conversation must stay out.
        val again = reopened()
        waitFor("the one conversation") { again.adapter?.itemCount == 1 && again.findViewHolderForAdapterPosition(0) != null }
        assertTrue(name, again.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tvName).text != name)
        // A new message in the deleted conversation's group (G100 for 会员甲, G200 otherwise) puts it
        // back on the list.
        RongRelay.deliver(ConversationType.GROUP, if (name == "会员甲") "G100" else "G200", "9",
            io.rong.message.TextMessage.obtain("又一句").apply { extra = "{}" })
        val back = reopened()
        // Both conversations are listed again.
        waitFor("the conversation back") { back.adapter?.itemCount == 2 }
    }
}
