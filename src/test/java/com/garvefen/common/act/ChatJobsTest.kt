package com.garvefen.common.act

import android.app.Activity
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.garvefen.common.R
import com.garvefen.common.im.ImConnectListener
import com.garvefen.common.im.bean.ExtraInfo
import com.garvefen.common.im.bean.User
import com.garvefen.common.vm.AppVm
import com.garvefen.standin.StandInTest
import com.google.gson.Gson
import io.rong.imlib.RongIMClient
import io.rong.imlib.RongRelay
import io.rong.imlib.model.Conversation.ConversationType
import io.rong.imlib.model.Message
import io.rong.message.RecallNotificationMessage
import io.rong.message.TextMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** Answers a picked document's path, as the system's file provider does for MediaStore's DATA column. */
class PickedFileProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor =
        MatrixCursor(arrayOf(MediaStore.Audio.Media.DATA)).apply { addRow(arrayOf(uri.getQueryParameter("path"))) }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
}

/** Answers a picked document as the system's document providers do: its name, but no file path (its bytes are registered). */
class PickedDocumentProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(File(uri.getQueryParameter("path")!!).name)) }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
}

/**
 * The chat screen, opened as the group-message notification opens it, on a doctor's
 * plain group chat. The IM cloud is the relay stand-in: history is what the device's store holds before the screen
 * opens, and what the doctor sends is read back from RongRelay.sent().
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class ChatJobsTest : StandInTest() {
    private val screens = mutableListOf<ActivityController<*>>()
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun closeScreens() = screens.forEach { it.pause().stop().destroy() }

    private fun <T : Activity> start(cls: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(cls, intent).setup().also { screens += it }.get()

    private fun extra(user: User, type: String = "text") = Gson().toJson(ExtraInfo(user, group_name = "健康群", message_type = type))
    private val member = User(customer_name = "会员甲", customer_id = 7)
    private val doctor = User(doctor_name = "王医生", doctor_id = 88)

    /** A member's message in the group, received before the screen opens. */
    private fun received(text: String) =
        RongRelay.deliver(ConversationType.GROUP, "G100", "7", TextMessage.obtain(text).apply { extra = extra(member) })

    /** The doctor's own message already in the device's store, sent at [sentTime] with [status]. */
    private fun own(text: String, status: Message.SentStatus = Message.SentStatus.SENT, sentTime: Long = System.currentTimeMillis()) =
        RongIMClient.getInstance().insertOutgoingMessage(ConversationType.GROUP, "G100", status,
            TextMessage.obtain(text).apply { extra = extra(doctor) }, sentTime, Answer<Message> {})

    private class Answer<T>(val done: (T) -> Unit) : RongIMClient.ResultCallback<T>() {
        override fun onSuccess(t: T) = done(t)
        override fun onError(e: RongIMClient.ErrorCode) {}
    }

    private fun stored(): List<Message> {
        var page: List<Message> = emptyList()
        RongIMClient.getInstance().getHistoryMessages(ConversationType.GROUP, "G100", -1, 50, Answer { page = it })
        shadowOf(Looper.getMainLooper()).idle()
        return page
    }

    /** Data, IM connection and the saved doctor; then the history is laid down by [history]. */
    private fun setUp(data: Map<String, Any?> = emptyMap(), history: () -> Unit = {}) {
        serve(data)
        RongRelay.reset()
        RongIMClient.connect(RongRelay.issueToken("88"), ImConnectListener())
        AppVm.connectData.value = 0
        val user = com.garvefen.common.bean.User(doctor_id = 88, doctor_name = "王医生", fdtId = "3")
        AppVm.saveUser(user)
        AppVm.user.value = user
        history()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** As GroupMessage's notification intent opens a plain group chat. */
    private fun openChat(): ChatActivity = start(ChatActivity::class.java, Intent(app, ChatActivity::class.java)
        .putExtra("group_id", "G100").putExtra("fdt_id", "3").putExtra("is_service", false).putExtra("member_id", "7"))

    private fun list(chat: ChatActivity) = chat.findViewById<RecyclerView>(R.id.recyclerView)

    private fun shown(chat: ChatActivity) = chat.chatVM.listData.value!!.map { it.content }

    private fun row(chat: ChatActivity, content: String): View {
        val i = shown(chat).indexOf(content)
        waitFor("row $content") { list(chat).findViewHolderForAdapterPosition(i) != null }
        return list(chat).findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun tap(view: View) {
        Thread.sleep(510) // click2 drops a second tap within 500 ms
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(510))
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun tapText(root: View, text: String) {
        var row = root.withText(text)!!
        while (!row.hasOnClickListeners()) row = row.parent as View
        tap(row)
    }

    private fun answerPopup(text: String) = tapText(ShadowDialog.getLatestDialog().window!!.decorView, text)

    private fun menuItem(chat: ChatActivity, title: String) = tapText(chat.findViewById(R.id.rvMenus), title)

    @Test
    fun openingShowsTheHistoryAndMarksItRead_pullLoadsOlder_clearEmptiesIt() {
        setUp { (1..16).forEach { received("消息$it") } }
        assertTrue(stored().none { it.receivedStatus.isRead })

        // The newest page (15) in order, oldest first, and everything read once the screen is shown
        val chat = openChat()
        waitFor("the history") { chat.chatVM.listData.value!!.size == 15 }
        assertEquals((2..16).map { "消息$it" }, shown(chat))
        waitFor("unread cleared") { stored().all { it.receivedStatus.isRead } }

        // pull to refresh puts the older page in front
        chat.findViewById<com.scwang.smart.refresh.layout.SmartRefreshLayout>(R.id.smartRefresh).autoRefresh()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        waitFor("the older page") { chat.chatVM.listData.value!!.size == 16 }
        assertEquals("消息1", shown(chat).first())

        // The title's menu asks first, then the store and the list are emptied
        tap(chat.titleBar().rightImageView())
        answerPopup("清空聊天记录")
        answerPopup("确定")
        waitFor("the list emptied") { chat.chatVM.listData.value!!.isEmpty() }
        assertTrue(stored().isEmpty())
    }

    @Test
    fun ownTextIsCopiedOrRecalledWithinTwoMinutes_failedOneIsResent() {
        setUp {
            own("刚发的") // the list's first row
            received("会员的话")
            own("三分钟前", sentTime = System.currentTimeMillis() - 3 * 60 * 1000)
            own("没发出去", Message.SentStatus.FAILED)
        }
        val chat = openChat()
        waitFor("the history") { chat.chatVM.listData.value!!.size == 4 }

        // The text bubbles show, sent and received, and the doctor's avatar lies within the screen
        for (text in listOf(row(chat, "刚发的").findViewById<View>(R.id.tvRightContent), row(chat, "会员的话").findViewById(R.id.tvLeftContent)))
            assertTrue(text.isShown && text.width > 0)
        val avatar = row(chat, "刚发的").findViewById<View>(R.id.ivRightAvatar)
        val at = IntArray(2).also { avatar.getLocationOnScreen(it) }
        assertTrue("avatar at ${at[0]}", at[0] + avatar.width <= chat.window.decorView.width)

        // Copy: the long-press menu of an own text puts it on the clipboard
        row(chat, "刚发的").findViewById<View>(R.id.tvRightContent).performLongClick()
        shadowOf(Looper.getMainLooper()).idle()
        answerPopup("复制")
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals("刚发的", clip.getItemAt(0).text.toString())

        // recall is refused after two minutes
        row(chat, "三分钟前").findViewById<View>(R.id.tvRightContent).performLongClick()
        shadowOf(Looper.getMainLooper()).idle()
        answerPopup("撤回")
        assertEquals("只能撤回2分钟内的消息", toast())
        assertTrue(RongRelay.sent().isEmpty())

        // within two minutes it asks, recalls through the cloud and leaves the list, the first row as any other
        row(chat, "刚发的").findViewById<View>(R.id.tvRightContent).performLongClick()
        shadowOf(Looper.getMainLooper()).idle()
        answerPopup("撤回")
        answerPopup("确定")
        waitFor("the row dropped") { "刚发的" !in shown(chat) }
        val recall = RongRelay.sent().single().content() as RecallNotificationMessage
        assertEquals("刚发的", recall.recallContent)

        // A failed send shows its mark; tapping it sends it again and the list keeps one sent copy
        val failed = row(chat, "没发出去").findViewById<View>(R.id.ivFail)
        assertEquals(View.VISIBLE, failed.visibility)
        tap(failed)
        waitFor("the resend") { RongRelay.sent().size == 2 }
        assertEquals("没发出去", (RongRelay.sent()[1].content() as TextMessage).content)
        waitFor("the list reloaded") { chat.chatVM.listData.value!!.count { it.content == "没发出去" } == 1 &&
            chat.chatVM.listData.value!!.single { it.content == "没发出去" }.sent_status == Message.SentStatus.SENT }
    }

    @Test
    fun emojiAndDraftGoIntoTheInput_summaryGoesToTheBackendOnly() {
        setUp(mapOf("POST /api/chat/add" to "")) { received("会员的话") }
        val chat = openChat()
        val input = chat.findViewById<EditText>(R.id.etChat)

        // The emoji panel appends the tapped emoji to the input
        tap(chat.findViewById(R.id.ivEmoji))
        val emojis = chat.findViewById<RecyclerView>(R.id.rvEmoji)
        waitFor("the emoji panel") { emojis.findViewHolderForAdapterPosition(0) != null }
        tap(emojis.findViewHolderForAdapterPosition(0)!!.itemView)
        assertEquals("😊", input.text.toString())
        assertEquals(View.VISIBLE, chat.findViewById<View>(R.id.tvSend).visibility)
        input.setText("")

        // The draft is kept while typing, comes back on reopening and its send puts it into the input
        tap(chat.findViewById(R.id.ivAdd))
        menuItem(chat, "草稿箱")
        val draftIntent = shadowOf(chat).nextStartedActivity
        start(DraftsActivity::class.java, draftIntent).findViewById<EditText>(R.id.etContent).setText("明天复查 ")
        val drafts = start(DraftsActivity::class.java, draftIntent)
        assertEquals("明天复查", drafts.findViewById<EditText>(R.id.etContent).text.toString())
        tap(drafts.titleBar().rightTextView())
        assertEquals("明天复查", input.text.toString())
        assertTrue(drafts.isFinishing)

        // A summary without a title is refused; a full one is posted to the backend, not to the IM cloud
        menuItem(chat, "小结")
        val summary = start(SummaryActivity::class.java, shadowOf(chat).nextStartedActivity)
        summary.findViewById<EditText>(R.id.etContent).setText("血压平稳")
        tap(summary.titleBar().rightTextView())
        assertEquals("标题不能为空", toast())
        summary.findViewById<EditText>(R.id.etTitle).setText("今日小结")
        tap(summary.titleBar().rightTextView())
        waitFor("the summary posted") { standIn.requests.any { it.path == "/api/chat/add" } }
        val form = standIn.requests.single { it.path == "/api/chat/add" }.form
        assertEquals(listOf("今日小结\n血压平稳", "summary", "G100"),
            listOf(form["content"]?.single(), form["message_type"]?.single(), form["target_id"]?.single()))
        assertTrue(RongRelay.sent().isEmpty())
        assertEquals("", input.text.toString())
    }

    @Test
    fun pickedDocumentIsUploadedAndSent_unsupportedTypeIsRefused() {
        setUp(oss + mapOf("POST /api/chat/add" to ""))
        Robolectric.buildContentProvider(PickedFileProvider::class.java).create("chat.test.files")
        val chat = openChat()
        fun pick(file: File) {
            tap(chat.findViewById(R.id.ivAdd))
            menuItem(chat, "文件")
            val started = shadowOf(chat).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
            shadowOf(chat).receiveResult(started.intent, Activity.RESULT_OK,
                Intent().setData(Uri.parse("content://chat.test.files/doc?path=" + Uri.encode(file.absolutePath))))
            shadowOf(Looper.getMainLooper()).idle()
        }

        // An unsupported type is refused with a toast and nothing is sent
        pick(File(app.cacheDir, "tool.exe").apply { writeBytes(byteArrayOf(1)) })
        assertEquals("不支持的文件类型，只支持发送图片，txt，pdf，doc，excel，ppt文件类型", toast())

        // a pdf is uploaded, then sent with its URL, name and type
        pick(File(app.cacheDir, "report.pdf").apply { writeBytes(byteArrayOf(1, 2, 3)) })
        waitFor("the file message") { RongRelay.sent().isNotEmpty() }
        val sent = RongRelay.sent().single().content() as TextMessage
        val info = Gson().fromJson(sent.extra, ExtraInfo::class.java)
        assertTrue(sent.content, sent.content.startsWith("http://127.0.0.1:$port/") && sent.content.endsWith(".pdf"))
        assertEquals(listOf("file", "report.pdf"), listOf(info.message_type, info.file_info?.name))
        waitFor("the row sent") { chat.chatVM.listData.value!!.last().sent_status == Message.SentStatus.SENT }
        assertEquals(sent.content, chat.chatVM.listData.value!!.last().content)
    }

    @Test
    fun aDocumentPickedFromADocumentProvider_withoutAFilePath_isSent() {
        setUp(oss + mapOf("POST /api/chat/add" to ""))
        Robolectric.buildContentProvider(PickedDocumentProvider::class.java).create("chat.test.documents")
        val chat = openChat()
        val doc = Uri.parse("content://chat.test.documents/doc?path=" + Uri.encode("/documents/plan.pdf"))
        shadowOf(app.contentResolver).registerInputStream(doc, java.io.ByteArrayInputStream(byteArrayOf(1, 2, 3)))
        tap(chat.findViewById(R.id.ivAdd))
        menuItem(chat, "文件")
        shadowOf(chat).receiveResult(shadowOf(chat).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(doc))
        waitFor("the file message") { RongRelay.sent().isNotEmpty() }
        val info = Gson().fromJson((RongRelay.sent().single().content() as TextMessage).extra, ExtraInfo::class.java)
        assertEquals(listOf("file", "plan.pdf"), listOf(info.message_type, info.file_info?.name))
    }
}
