/*
 * Base class for the chat tests. It logs in doctor 88 over the IM relay, serves backend answers
 * and opens ChatActivity the way the group-message notification does. prepare must run before any
 * chat screen starts, because it resets RongRelay and sets the user in AppVm that the screens
 * read. Every activity started through start is kept in screens, so closeScreens can tear each one
 * down after every test and restore the user saved when the test instance was built. The remaining
 * helpers perform taps with the main looper idled, read back what the backend and RongRelay
 * received, and lay down or find history messages.
 */
package com.garvefen.common.act

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cjt2325.cameralibrary.JCameraView
import com.cjt2325.cameralibrary.listener.JCameraListener
import com.garvefen.common.R
import com.garvefen.common.im.ImConnectListener
import com.garvefen.common.im.bean.ExtraInfo
import com.garvefen.common.im.bean.FileInfo
import com.garvefen.common.im.bean.User
import io.rong.imlib.model.Conversation.ConversationType
import com.garvefen.common.record.AmrAudioRecorder
import com.garvefen.common.vm.AppVm
import com.garvefen.standin.StandInTest
import com.google.gson.Gson
import io.rong.imlib.RongIMClient
import io.rong.imlib.RongRelay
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

/** Opens the chat as the app does and taps through it; shared by the chat tests. */
abstract class ChatScreenTest : StandInTest() {
    /**
     * Controllers of every screen started through start, in start order, destroyed by
     * closeScreens.
     */
    protected val screens = mutableListOf<ActivityController<*>>()
    protected val app get() = RuntimeEnvironment.getApplication()
    /**
     * Captured when the test instance is built, which JUnit does once per test method, and put
     * back after each test.
     */
    private val savedUser = AppVm.user.value

    @After
    fun closeScreens() {
        // Each screen goes through pause, stop and destroy so its observers and posts end with the
        // test.
        screens.forEach { it.pause().stop().destroy() }
        shadowOf(Looper.getMainLooper()).idle() // LiveData posts of the closing screens (PlayerVM's state) land now
        AppVm.user.value = savedUser
    }

    /**
     * setup() drives the activity through its launch lifecycle before the instance is returned.
     */
    protected fun <T : Activity> start(cls: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(cls, intent).setup().also { screens += it }.get()

    /** Data, IM connection and the saved doctor; then the history is laid down by [history]. */
    protected fun prepare(data: Map<String, Any?>, history: () -> Unit = {}) {
        // The answers are served before the relay is reset and the IM client connects, so the
        // backend is ready before any screen can call it.
        serve(data)
        // Resetting the relay clears earlier tests' messages, so sent() counts start at zero.
        RongRelay.reset()
        RongIMClient.connect(RongRelay.issueToken("88"), ImConnectListener())
        AppVm.connectData.value = 0
        // Doctor 88 is the same id the IM token is issued for, so IM sender and app user agree.
        val user = com.garvefen.common.bean.User(doctor_id = 88, doctor_name = "王医生", fdtId = "3")
        AppVm.saveUser(user)
        AppVm.user.value = user
        // History is laid down only after login, and the idle that follows lets its deliveries
        // land before a screen opens.
        history()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** As GroupMessage's notification intent opens a doctor's plain group chat, unless [extras] say otherwise. */
    protected fun openChat(data: Map<String, Any?>, history: () -> Unit = {},
                           extras: Intent.() -> Unit = { putExtra("group_id", "G100").putExtra("fdt_id", "3").putExtra("is_service", false).putExtra("member_id", "7") }): ChatActivity {
        // Login and data come first, so ChatActivity finds the user and the IM link in place when
        // it starts.
        prepare(data, history)
        return start(ChatActivity::class.java, Intent(app, ChatActivity::class.java).apply(extras))
    }

    protected fun tap(view: View) {
        Thread.sleep(510) // click2 drops a second tap within 500 ms
        // Both wall clock and looper clock move on by 510 ms, so the guard passes whichever time
        // it checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(510))
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    protected fun tapText(root: View, text: String) {
        // The view holding the text may not be clickable itself, so the loop climbs parents to the
        // first one with a click listener and taps that.
        var row = root.withText(text)!!
        while (!row.hasOnClickListeners()) row = row.parent as View
        tap(row)
    }

    protected fun menuItem(chat: ChatActivity, title: String) {
        // The "+" button must open the panel first, because the menu rows live in rvMenus.
        tap(chat.findViewById(R.id.ivAdd))
        tapText(chat.findViewById(R.id.rvMenus), title)
    }

    /**
     * Searches depth first through visible children only. A non-group child throws, and
     * runCatching turns that into null, so firstNotNullOf skips it. It throws
     * NoSuchElementException when no visible view has the id.
     */
    protected fun View.shownWithId(id: Int): View = if (this is android.view.ViewGroup)
        (0 until childCount).map { getChildAt(it) }.filter { it.visibility == View.VISIBLE }
            .firstNotNullOf { if (it.id == id) it else runCatching { it.shownWithId(id) }.getOrNull() }
        else throw NoSuchElementException()

    /**
     * Matches on path only, so requests with any method to that path are returned.
     */
    protected fun requests(path: String) = standIn.requests.filter { it.path == path }

    /**
     * Every relayed message is cast to TextMessage, since this app sends files and texts alike as
     * text messages.
     */
    protected fun sentTexts() = RongRelay.sent().map { it.content() as TextMessage }

    protected fun extraOf(extra: String): ExtraInfo = Gson().fromJson(extra, ExtraInfo::class.java)

    protected fun extraOf(text: TextMessage) = extraOf(text.extra)

    protected fun typeOf(text: TextMessage) = extraOf(text).message_type

    /**
     * Each event is built at the current uptime with x fixed at 10, so only y tells a release
     * inside the view from a slide away.
     */
    protected fun touch(view: View, action: Int, y: Float) =
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10f, y, 0))

    protected fun answerPopup(text: String) = tapText(ShadowDialog.getLatestDialog().window!!.decorView, text)

    /**
     * Customer 7 and group G100 match openChat's default extras, so history from member lands in
     * the opened chat.
     */
    protected val member = User(customer_name = "会员甲", customer_id = 7, groupImId = "G100")
    protected val adviser = User(doctor_name = "李顾问", doctor_id = 21)

    /** A message of [from] in the group, received before the screen opens. */
    protected fun received(from: User, content: String, type: String = "text", file: FileInfo? = null, duration: String = "0") =
        RongRelay.deliver(ConversationType.GROUP, "G100", "${from.realId}", TextMessage.obtain(content).apply {
            // The extra JSON is built the way sent messages carry it, so received rows go through
            // the same type, file and duration handling.
            extra = Gson().toJson(ExtraInfo(from, group_name = "健康群", message_type = type, file_info = file, duration = duration))
        })

    protected fun row(chat: ChatActivity, content: String): View {
        val list = chat.findViewById<RecyclerView>(R.id.recyclerView)
        // The data row is awaited first; its index is then used to wait for the RecyclerView to
        // bind that position.
        waitFor("row $content") { chat.chatVM.listData.value!!.any { it.content == content } }
        val i = chat.chatVM.listData.value!!.indexOfFirst { it.content == content }
        waitFor("row $content shown") { list.findViewHolderForAdapterPosition(i) != null }
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    protected fun started(from: Activity): Intent = shadowOf(from).nextStartedActivity
}
