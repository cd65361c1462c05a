/*
 * Opens the chat screen with canned backend replies and injected message history. It then taps
 * rows, avatars, the title menu and banners, and checks which activity, dialog or request each tap
 * leads to. History is injected in the history block before the screen loads, and rows are found
 * by their message content with row. Started intents are read with started or
 * shadowOf(...).nextStartedActivity. Requests to the local backend are recorded, so a test can
 * check both that an endpoint was hit and what body it got. The @After hook empties FileProvider's
 * static cache, since each test's sandbox has its own files folder.
 */
package com.garvefen.common.act

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.garvefen.common.R
import com.garvefen.common.base.FragContainerActivity
import com.garvefen.common.im.bean.ExtraInfo
import com.garvefen.common.im.bean.FileInfo
import com.garvefen.common.im.bean.User
import com.google.gson.Gson
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation.ConversationType
import io.rong.imlib.model.Message
import io.rong.message.TextMessage
import com.garvefen.common.vm.PlayState
import com.garvefen.common.vm.PlayerVM
import com.lxj.xpopup.core.ImageViewerPopupView
import io.rong.imlib.RongRelay
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * What the chat opens: received media and files, the advisor team, member profile and advisor detail,
 * the end of a consultation in a plain and a project chat and the do-not-disturb banner.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class ChatOpenJobsTest : ChatScreenTest() {
    /** FileProvider keeps the report folder of this test's sandbox; a later test has its own. */
    @After
    fun forgetReportFolder() = (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        .get(null) as MutableMap<*, *>).clear()

    /**
     * Message URLs point at the local backend, so the paths it serves match the URLs in the
     * messages.
     */
    private fun url(name: String) = "http://127.0.0.1:$port/files/$name"

    /**
     * Searches the view tree depth-first and returns true if this view or any descendant is an
     * instance of type.
     */
    private fun View.has(type: Class<*>): Boolean = type.isInstance(this) ||
        (this is android.view.ViewGroup && (0 until childCount).any { getChildAt(it).has(type) })

    @Test
    fun receivedImageVideoVoiceAndFilesOpen() {
        // The three file URLs get short bodies, and the pdf check below reads its body back after
        // the download.
        val chat = openChat(mapOf("GET /files/report.pdf" to mapOf("\$body" to "pdf"), "GET /files/notes.txt" to mapOf("\$body" to "txt"),
            "GET /files/plan.doc" to mapOf("\$body" to "doc")), history = {
            received(member, url("x.jpg"), "image")
            received(member, url("clip.mp4"), "video", duration = "3000")
            received(member, url("v.amr"), "voice", duration = "3")
            received(member, url("report.pdf"), "file", FileInfo("report.pdf", "1KB"))
            received(member, url("notes.txt"), "file", FileInfo("notes.txt", "1KB"))
            received(member, url("plan.doc"), "file", FileInfo("plan.doc", "1KB"))
        })

        // an image opens in the viewer popup, a video in PlayerActivity
        tap(row(chat, url("x.jpg")).findViewById(R.id.ivLeft))
        // The image viewer is found by searching the latest dialog's view tree for
        // ImageViewerPopupView.
        assertTrue(ShadowDialog.getLatestDialog().window!!.decorView.has(ImageViewerPopupView::class.java))
        tap(row(chat, url("clip.mp4")).findViewById(R.id.ivLeft))
        val video = started(chat)
        // The video intent carries the message URL under the url extra.
        assertEquals(listOf(PlayerActivity::class.java.name, url("clip.mp4")), listOf(video.component!!.className, video.getStringExtra("url")))
        // Starting the recorded intent checks that PlayerActivity can open with it.
        start(PlayerActivity::class.java, video)

        // a voice plays, and a second tap stops it
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url("v.amr")), ShadowMediaPlayer.MediaInfo(3000, 0))
        tap(row(chat, url("v.amr")).findViewById(R.id.llLeftContent))
        waitFor("the voice playing") { PlayerVM.state.value == PlayState.Playing }
        assertEquals(View.VISIBLE, chat.findViewById<View>(R.id.tvVoiceTime).visibility)
        // A second tap on the playing row stops it, and the shared PlayerVM state goes back to
        // Idle.
        tap(row(chat, url("v.amr")).findViewById(R.id.llLeftContent))
        waitFor("the voice stopped") { PlayerVM.state.value == PlayState.Idle }

        // Grants the storage permissions that the file taps below need.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // a file row shows its card alone, without the voice bubble
        assertEquals(listOf(true, false), listOf(R.id.llLeftFile, R.id.llLeftContent).map { row(chat, url("report.pdf")).findViewById<View>(it).isShown })
        // files are downloaded, then a pdf opens in PdfViewerActivity, a text in WebNewActivity, others in an app
        tap(row(chat, url("report.pdf")).findViewById(R.id.llLeftFile))
        // The queue is polled because the viewer is started only after the download finishes.
        var pdf: Intent? = null
        waitFor("the pdf viewer") { pdf = shadowOf(chat).nextStartedActivity; pdf != null }
        assertEquals(PdfViewerActivity::class.java.name, pdf!!.component!!.className)
        // The path points at the downloaded copy. trim drops the JSON quotes around the served
        // string.
        assertEquals("pdf", java.io.File(pdf!!.getStringExtra("path")!!).readText().trim('"'))
        tap(row(chat, url("notes.txt")).findViewById(R.id.llLeftFile))
        var web: Intent? = null
        // The text viewer is read from the application's queue, not from the chat's queue.
        waitFor("the text viewer") { web = shadowOf(app).nextStartedActivity; web != null }
        assertEquals(WebNewActivity::class.java.name, web!!.component!!.className)
        tap(row(chat, url("plan.doc")).findViewById(R.id.llLeftFile))
        var doc: Intent? = null
        waitFor("the document app") { doc = shadowOf(chat).nextStartedActivity; doc != null }
        // Other files open with ACTION_VIEW on a content URI from the FileProvider authority, with
        // the MIME type for .doc.
        assertEquals(listOf(Intent.ACTION_VIEW, "content", "com.garvefen.healthdoctor.report", "application/msword"),
            listOf(doc!!.action, doc!!.data!!.scheme, doc!!.data!!.authority, doc!!.type))
    }

    @Test
    fun titleMenuOpensTheAdvisorTeam_profileAndAvatarsOpenMemberAndAdvisor() {
        // doctorList/7/1 is member 7's team. The other doctorList returns a different name, so the
        // assertion shows which list filled the team.
        val chat = openChat(mapOf("GET /new/api/doctorGroup/doctorList/7/1" to listOf(mapOf("doctorId" to 21, "doctorName" to "李顾问")),
            "GET /new/api/customerDoctorGroup/doctorList/1" to listOf(mapOf("doctorId" to 22, "doctorName" to "别的顾问")),
            "GET /new/api/doctor/21" to mapOf("doctorId" to 21, "doctorName" to "李顾问", "skill" to "营养"),
            "POST /api/article/list_doctor" to mapOf("records" to emptyList<Any>())), history = {
            received(member, "会员的话")
            received(adviser, "顾问的话")
        })

        // The title's menu opens the team of the chat's member
        tap(chat.titleBar().rightImageView())
        // Picks the team entry in the title menu popup.
        answerPopup("健康顾问团队")
        // The team screen is started from the application, so its intent is read from the app's
        // queue.
        val team = start(FragContainerActivity::class.java, shadowOf(app).nextStartedActivity)
        val rows = team.findViewById<RecyclerView>(R.id.rvFtd)
        waitFor("the team") { rows.findViewHolderForAdapterPosition(0) != null }
        assertEquals("李顾问", rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tvName).text.toString())

        // The profile shortcut and a member's avatar open the member's health record
        tap(chat.findViewById(R.id.tvHint))
        val profile = started(chat)
        tap(row(chat, "会员的话").findViewById(R.id.ivLeftAvatar))
        val avatar = started(chat)
        // Both intents must carry member 7 and group G100, with the send-message button switched
        // off.
        for (it in listOf(profile, avatar)) {
            assertEquals(listOf(MemberHealthActivity::class.java.name, "7", "G100", false), listOf(it.component!!.className,
                it.getStringExtra("member_id"), it.getStringExtra("group_id"), it.getBooleanExtra("is_show_send_msg_btn", true)))
        }

        // An advisor's avatar opens the advisor's detail
        tap(row(chat, "顾问的话").findViewById(R.id.ivLeftAvatar))
        // The advisor detail fills its skill and name from /new/api/doctor/21.
        val detail = start(DoctorDetailActivity::class.java, started(chat))
        waitFor("the advisor") { detail.findViewById<TextView>(R.id.tvSkill).text == "营养" }
        assertEquals("李顾问", detail.findViewById<TextView>(R.id.tvLeft).text.toString())
    }

    @Test
    fun ownVideoWithoutADuration_showsZero() {
        val chat = openChat(emptyMap(), history = {
            RongIMClient.getInstance().insertOutgoingMessage(ConversationType.GROUP, "G100", Message.SentStatus.SENT,
                TextMessage.obtain(url("mine.mp4")).apply {
                    // An empty duration string is the case under test, and the row must show 00:00
                    // for it.
                    extra = Gson().toJson(ExtraInfo(User(doctor_name = "王医生", doctor_id = 88), group_name = "健康群", message_type = "video", duration = ""))
                }, System.currentTimeMillis(), object : RongIMClient.ResultCallback<Message>() {
                    override fun onSuccess(t: Message) {}
                    override fun onError(e: RongIMClient.ErrorCode) {}
                })
        })
        assertEquals("00:00", row(chat, url("mine.mp4")).findViewById<TextView>(R.id.tvRightVideoDuration).text.toString())
    }

    @Test
    fun aFriendWithoutRemarks_privateChatOpensUnderTheirName() {
        val detail = "/api/user/friend-detail"
        // A raw body with remarks null, so the name comes from the customer_name extra. block_msg
        // 0 keeps the do-not-disturb banner hidden.
        val friend = """{"code":0,"msg":"","data":{"block_msg":"0","show_type":1,"contractStatus":1,"remarks":null}}"""
        val chat = openChat(mapOf("POST $detail" to mapOf("\$body" to friend))) {
            putExtra("member_id", "7").putExtra("customer_name", "会员甲").putExtra("is_private", true)
        }
        // Waits for show_type 1 to reach the adapter, then idles the main looper so the remaining
        // UI updates are applied.
        waitFor("the detail shown") { requests(detail).isNotEmpty() && chat.chatAdapter.showType == 1L }
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(View.GONE, chat.findViewById<View>(R.id.rl_block).visibility)
    }

    /**
     * Shared end-status reply: the end button may show, and unusedTimes 2 becomes card_last_times
     * in the end message.
     */
    private val state = mapOf("canStopChat" to true, "customerCardType" to true, "hasChat" to true, "unusedTimes" to 2)

    @Test
    fun endingAConsultationAsksFirst_thenEndsItAndSaysSo() {
        val status = "/new/api/doctorGroup/chatEndStatus/G100"
        val chat = openChat(mapOf("GET $status" to state, "POST /new/api/doctorGroup/chatEnd/G100" to true, "POST /api/chat/add" to ""))
        val end = chat.findViewById<View>(R.id.tv_end_service)

        // Cancel keeps the consultation; confirm ends it, sends the end-service message and asks the state again
        waitFor("the end button") { end.visibility == View.VISIBLE }
        // The first confirmation is cancelled, so chatEnd is never called.
        tap(end)
        answerPopup("取消")
        assertTrue(requests("/new/api/doctorGroup/chatEnd/G100").isEmpty())
        tap(end)
        answerPopup("确定")
        // On confirm, chatEnd is called once and the end text is sent with card_last_times as the
        // string "2".
        waitFor("the end message") { RongRelay.sent().isNotEmpty() }
        assertEquals(1, requests("/new/api/doctorGroup/chatEnd/G100").size)
        val text = sentTexts().single()
        assertEquals(listOf("本次咨询服务完结", "endService", "2"), listOf(text.content, extraOf(text).sub_type, extraOf(text).card_last_times))
        // The status is fetched once when the chat opens and again after the consultation ends.
        waitFor("the state asked again") { requests(status).size == 2 }
        // The sent end message is mirrored to chat/add.
        waitFor("the message mirrored") { requests("/api/chat/add").isNotEmpty() }
    }

    @Test
    fun endingAProjectConsultationUsesTheProjectEndpoints() {
        val status = "/new/api/doctorGroup/project/chatEndStatus/G100"
        val chat = openChat(mapOf("GET $status" to state, "POST /new/api/doctorGroup/project/chatEnd/G100" to true,
            "POST /api/chat/common/add" to "")) {
            // These extras select the project chat, whose status, end and mirror calls all use the
            // project paths.
            putExtra("group_id", "G100").putExtra("fdt_id", "3").putExtra("is_service", false).putExtra("member_id", "7").putExtra("term_id", 5L)
        }
        val end = chat.findViewById<View>(R.id.tv_end_service)

        // The project chat's end button (ConsultEndClick) ends the project consultation
        waitFor("the end button") { end.visibility == View.VISIBLE }
        tap(end)
        answerPopup("确定")
        waitFor("the end message") { RongRelay.sent().isNotEmpty() }
        assertEquals(1, requests("/new/api/doctorGroup/project/chatEnd/G100").size)
        assertEquals("endService", extraOf(sentTexts().single()).sub_type)
        waitFor("the state asked again") { requests(status).size == 2 }
        waitFor("the message mirrored") { requests("/api/chat/common/add").isNotEmpty() }
        // The mirror request's extra is itself a JSON string, and parsing it gives term_id 5 from
        // the intent.
        assertEquals("5", requests("/api/chat/common/add").single().json!!.let { com.google.gson.JsonParser.parseString(it).asJsonObject }
            .get("extra").asString.let { extraOf(it).term_id.toString() })
    }

    @Test
    fun doNotDisturbBannerBlocksSending_andTurningItOffUnblocks() {
        val detail = "/api/user/friend-detail"
        // block_msg "1" turns the do-not-disturb banner on.
        val chat = openChat(mapOf("POST $detail" to mapOf("block_msg" to "1", "show_type" to 0, "remarks" to "", "contractStatus" to 1),
            "POST /api/user/un-black-user" to "")) {
            putExtra("member_id", "7").putExtra("customer_name", "会员甲").putExtra("is_private", true)
        }

        // The banner shows, a text is held back and its dialog offers to turn do-not-disturb off
        waitFor("the banner") { chat.findViewById<View>(R.id.rl_block).visibility == View.VISIBLE }
        assertEquals(listOf("7"), requests(detail).single().form["friend_id"])
        chat.findViewById<EditText>(R.id.etChat).setText("在吗")
        tap(chat.findViewById(R.id.tvSend))
        // Keeping do-not-disturb on drops the text: nothing is sent and no unblock request goes
        // out.
        answerPopup("保持开启")
        assertTrue(RongRelay.sent().isEmpty())
        assertTrue(requests("/api/user/un-black-user").isEmpty())
        // The banner's close asks the same question. Agreeing posts un-black-user with the friend
        // id and then reloads the detail.
        tap(chat.findViewById(R.id.tv_block_close))
        answerPopup("关闭免打扰")
        waitFor("the unblock") { requests("/api/user/un-black-user").isNotEmpty() }
        assertEquals(listOf("7"), requests("/api/user/un-black-user").single().form["friend_id"])
        // The second detail request is the reload after unblocking.
        waitFor("the detail reloaded") { requests(detail).size == 2 }
    }
}
