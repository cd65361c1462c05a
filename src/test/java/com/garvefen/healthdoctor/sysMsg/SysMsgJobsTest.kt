package com.garvefen.healthdoctor.sysMsg

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garvefen.common.act.WebActivity
import com.garvefen.common.androidktx.core.putInt
import com.garvefen.common.androidktx.core.sp
import com.garvefen.common.bean.User
import com.garvefen.common.im.ImConnectListener
import com.garvefen.common.vm.AppVm
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.intention.act.IntentionDetailActivity
import com.garvefen.healthdoctor.sysMsg.act.MessageActivity
import com.garvefen.healthdoctor.sysMsg.act.OfficialMessageActivity
import com.garvefen.healthdoctor.sysMsg.act.WorkNoticeActivity
import com.garvefen.healthdoctor.sysMsg.fragment.NoticeFragment
import com.garvefen.roommeet.call.activity.MeetHistoryActivity
import com.garvefen.standin.StandInTest
import com.google.gson.Gson
import com.qmuiteam.qmui.widget.tab.QMUITabSegment
import io.rong.imlib.RongIMClient
import io.rong.imlib.RongRelay
import io.rong.imlib.model.Conversation.ConversationType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.time.Duration

/** System messages: work reminders, official messages, message centre, pushed system events. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class SysMsgJobsTest : StandInTest() {
    /**
     * Serves the unread, read and total reminder counts; its request count shows when the counts
     * were fetched again.
     */
    private val statistics = "/new/api/businessMessageLog/statistics"
    private val screens = mutableListOf<ActivityController<*>>()
    private val user = AppVm.user.value

    @After
    fun closeScreens() {
        screens.forEach { it.pause().stop().destroy() }
        // Zeroes the unread counters for user 5, "5_<kind>_num", so counts do not carry over
        // between tests.
        listOf("official_message", "intention_message", "room_video").forEach { sp("chat_sp_group").putInt("5_${it}_num", 0) }
        AppVm.user.value = user
        RongRelay.reset()
    }

    /**
     * The default intent has no extras, which is enough for screens that need none.
     */
    private fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent(RuntimeEnvironment.getApplication(), cls)): T =
        Robolectric.buildActivity(cls, intent).setup().also { screens += it }.get()

    private fun tap(view: View) {
        Thread.sleep(510) // click2 drops a second tap within 500 ms
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(510))
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Assumes the row is already bound; callers wait first.
     */
    private fun RecyclerView.row(i: Int) = findViewHolderForAdapterPosition(i)!!.itemView

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The key carries the doctor id 5 that the tests set on AppVm.user; a missing key reads as 0.
     */
    private fun count(name: String) = sp("chat_sp_group").getInt("5_${name}_num", 0)

    /** The bus events sent so far (LiveEventBus.broadcast goes out as an app broadcast): key to value. */
    private fun busPosts() = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents
        .filter { it.action == "intent.action.ACTION_LEB_IPC" }
        .map { it.getStringExtra("leb_ipc_key") to it.getBundleExtra("leb_ipc_bundle")?.get("leb_ipc_value") }

    private fun notifications(): List<Notification> =
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * System pushes as the IM delivers them to the PUSH_SERVICE receiver, with the given screen on top; returns the
     * bus events and the notifications they gave.
     */
    private fun pushes(top: Class<out Activity>, vararg messages: Pair<String, String>): Pair<List<Pair<String?, Any?>>, List<Notification>> {
        // The screen on top decides whether a push counts as unread and whether it notifies, as
        // the last test of this file shows.
        start(top)
        RongRelay.reset()
        RongIMClient.connect(RongRelay.issueToken("5"), ImConnectListener())
        shadowOf(Looper.getMainLooper()).idle()
        // Posts and notifications from earlier steps are counted here and dropped from the result,
        // so each call sees only its own messages.
        val (posts, shown) = busPosts().size to notifications().size
        for ((type, data) in messages) {
            // Each message carries its type as both msgType and value, with the given JSON as
            // data.
            RongRelay.deliver(ConversationType.PUSH_SERVICE, "9", "9", "RC:HealthCustomerMsg",
                """{"msgType":"$type","value":"$type","data":$data}""")
        }
        // Drains the main looper so handlers posted by the deliveries have run before the results
        // are read.
        shadowOf(Looper.getMainLooper()).idle()
        return busPosts().drop(posts) to notifications().drop(shown)
    }

    @Test
    fun messageCentre_showsEachKindsUnreadCount_andOpensItsScreen() {
        AppVm.user.value = User(doctor_id = 5)
        // Two unread official messages are stored before the centre opens, to be shown as its
        // first row's badge.
        sp("chat_sp_group").putInt("5_official_message_num", 2)
        // An unread total of 120 is above 99, so the badge shows "99+".
        serve(mapOf("GET $statistics" to mapOf("readTotal" to 1, "unReadTotal" to 120, "allTotal" to 121)))
        val centre = start(MessageActivity::class.java)
        val rows = centre.findViewById<RecyclerView>(R.id.rvMessageControl)
        // The reminder badge appears only after the statistics answer arrives.
        waitFor("the reminder count") { rows.row(1).findViewById<View>(R.id.tvMsgUnReadNum).visibility == View.VISIBLE }
        assertEquals(listOf("官方消息" to "2", "工作提醒" to "99+"),
            (0..1).map { rows.row(it).text(R.id.tvMsgTit) to rows.row(it).text(R.id.tvMsgUnReadNum) })

        tap(rows.row(0))
        assertEquals(OfficialMessageActivity::class.java.name, shadowOf(centre).nextStartedActivity.component!!.className)
        tap(rows.row(1))
        assertEquals(WorkNoticeActivity::class.java.name, shadowOf(centre).nextStartedActivity.component!!.className)

        // the title bar's left shows a back icon, and a tap on it goes back
        val back = centre.titleBar().leftImageView()
        assertEquals(View.VISIBLE to true, back.visibility to (back.drawable != null))
        tap(back)
        assertEquals(true, centre.isFinishing)
    }

    @Test
    fun workReminders_listUnreadAndAll_readingAReminderOpensItsIntentionAndMarksItRead() {
        // extend "31" is the intention the reminder opens, and readFlag 0 makes it unread. The
        // second record is read and has no extend.
        val reminder = mapOf("extend" to "31", "messageId" to 7, "messageType" to "TYPE_INTENTION_PROCESSING_REMINDER",
            "sendLongTime" to 0, "sendTime" to "", "text" to "请处理意向单", "readFlag" to 0, "title" to "意向单提醒")
        val other = reminder + mapOf("extend" to "", "messageId" to 8, "messageType" to "TYPE_INTENTION_WAIT_PROCESSING_REMINDER",
            "readFlag" to 1, "title" to "待处理")
        // Both tabs get the same page answer, so the unread list also starts with two rows.
        serve(mapOf("GET $statistics" to mapOf("readTotal" to 1, "unReadTotal" to 1, "allTotal" to 2),
            "POST /new/api/businessMessageLog/pageList" to mapOf("current" to 1, "pages" to 1, "size" to 100, "total" to 2,
                "records" to listOf(reminder, other)),
            "POST /new/api/businessMessageLog/read/7" to ""))
        val notice = start(WorkNoticeActivity::class.java)
        val tabs = notice.findViewById<QMUITabSegment>(R.id.TabSegment)
        waitFor("the tabs") { tabs.tabCount == 2 }
        // The tab titles take the unread and total counts from statistics.
        assertEquals(listOf("未读消息(1)", "全部消息(2)"), (0..1).map { tabs.getTab(it).text.toString() })
        waitFor("the pages") { notice.listFragment.all { it.view != null } }
        val (unread, all) = notice.listFragment.map { (it as NoticeFragment).requireView().findViewById<RecyclerView>(R.id.rvMessage) }
        waitFor("both lists") { listOf(unread, all).all { it.adapter?.itemCount == 2 && it.findViewHolderForAdapterPosition(1) != null } }
        // Gson reads the numbers as doubles. Both lists ask for page 1, with queryType 2 for one
        // and 0 for the other.
        assertEquals(setOf(2.0, 0.0), standIn.requests.filter { it.path.endsWith("pageList") }
            .map { Gson().fromJson(it.json, Map::class.java).let { q -> assertEquals(1.0, q["page"]); q["queryType"] } }.toSet())
        // Each row of the full list gets its own tip text.
        assertEquals(listOf("查看详情", "我知道了"), (0..1).map { all.row(it).text(R.id.tvMsgTip) })

        // Opening the unread reminder marks message 7 read, drops it from the unread list, hides
        // its unread mark in the full list, opens intention 31 and refetches the counts.
        tap(unread.row(0).findViewById(R.id.llMoreBody))
        waitFor("the read reminder") { unread.adapter!!.itemCount == 1 }
        assertEquals(View.INVISIBLE, all.row(0).findViewById<View>(R.id.imMsgState).visibility)
        val opened = shadowOf(notice).nextStartedActivity
        assertEquals(IntentionDetailActivity::class.java.name to 31, opened.component!!.className to opened.getIntExtra("intentionId", 0))
        waitFor("the counts again") { standIn.requests.count { it.path == statistics } == 2 }
    }

    @Test
    fun officialMessages_listTextAndImageMessages_clearTheUnreadCount_andOpenALinkedOne() {
        AppVm.user.value = User(doctor_id = 5)
        // Three unread official messages are stored so the test can see the count cleared.
        sp("chat_sp_group").putInt("5_official_message_num", 3)
        val link = "http://127.0.0.1:$port/notice"
        // The first message has text and a link, and the second has only an image and no url.
        serve(mapOf("POST /new/api/businessMessageLog/mail/pageList" to mapOf("pages" to 1, "size" to 20, "total" to 2,
            "records" to listOf(mapOf("sendTime" to "1700000000000", "text" to "系统升级通知", "title" to "升级", "url" to link),
                mapOf("sendTime" to "1700000000000", "image" to "http://127.0.0.1:$port/a.png", "title" to "海报")))))
        val official = start(OfficialMessageActivity::class.java)
        val rows = official.findViewById<RecyclerView>(R.id.rvOfficialMessage)
        waitFor("the messages") { rows.adapter?.itemCount == 2 && rows.findViewHolderForAdapterPosition(1) != null }
        // A text message shows tv_text and hides the image; an image message shows the reverse.
        assertEquals(listOf(View.VISIBLE to View.GONE, View.GONE to View.VISIBLE), (0..1).map {
            rows.row(it).findViewById<View>(R.id.tv_text).visibility to rows.row(it).findViewById<View>(R.id.iv_img).visibility })
        assertEquals("系统升级通知", rows.row(0).text(R.id.tv_text))
        // The official list asks for page 1 in pages of 20.
        assertEquals(mapOf("page" to 1.0, "pageSize" to 20.0),
            Gson().fromJson(standIn.requests.single { it.path.endsWith("mail/pageList") }.json, Map::class.java))
        // opening the list reads them all: the count the home badge shows is cleared and the badge told
        assertEquals(0 to "SystemMessage", count("official_message") to busPosts().last().first)

        tap(rows.row(1).findViewById(R.id.sc_all))
        // A message without a url opens nothing when tapped.
        assertEquals(null, shadowOf(official).nextStartedActivity)
        tap(rows.row(0).findViewById(R.id.sc_all))
        val web = shadowOf(official).nextStartedActivity
        // The linked message opens the web screen with its url.
        assertEquals(WebActivity::class.java.name to link, web.component!!.className to web.getStringExtra("url"))
    }

    @Test
    fun pushedEvents_elsewhere_postTheirEvents_countUnread_notify_andFetch() {
        // customer_id 12 is what the card-date push sends as the status form's id.
        AppVm.user.value = User(doctor_id = 5, customer_id = 12)
        serve(mapOf("POST /api/contract/list" to emptyList<Any>(), "POST /api/customer/status" to null))
        // Ten pushes delivered with a plain Activity on top, so none of them is on its own screen.
        val (posts, shown) = pushes(Activity::class.java, "TYPE_DOCTOR:NEW_APPOINT" to "{}", "TYPE_MEET:STATE" to "{}",
            "TYPE_DOCTOR:CST_CHANGE_IM_REMIND" to "{}", "TYPE_DOCTOR:FDT_CHANGE_IM_REMIND" to "{}",
            "TYPE_ALL:SYSTEM_MESSAGE" to "{}", "TYPE_INTENTION_WAIT_PROCESSING_REMINDER" to "{}",
            "TYPE_INTENTION_PROCESSING_REMINDER" to "{}", "TYPE_DOCTOR:CUSTOMER_LIST_CHANGE" to "{}",
            "TYPE_CUSTOMER:CONTRACT_FRIEND_CHANGE" to """{"type":"friend_status","friend_id":"11"}""",
            "TYPE_CUSTOMER:CARD_DATE" to "{}")
        // Nine events for ten pushes: the two intention reminders post the same event, and the
        // card date posts none. The list ends with BlockMsg for the friend change.
        assertEquals(listOf("DoctorNewAppoint", "RoomVideoMsg", "cstChangeImRemind", "fdtChangeImRemind", "SystemMessage",
            "IntentionSystemMessage", "IntentionSystemMessage", "DoctorCustomerListChange", "BlockMsg"), posts.map { it.first })
        // friend/DND: the member list is fetched again and the friend's id goes with the event
        assertEquals("11", posts.last().second)
        // The friend change also refetches the member list.
        waitFor("the member list") { standIn.requests.any { it.path == "/api/contract/list" } }
        // meetings, official messages and both intention reminders count as unread
        assertEquals(listOf(1, 1, 2), listOf("room_video", "official_message", "intention_message").map(::count))
        // only the meeting state shows a notification, titled by the push
        assertEquals(listOf("TYPE_MEET:STATE"), shown.map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() })
        // card date: the member's status is fetched
        waitFor("the status fetch") { standIn.requests.any { it.path == "/api/customer/status" && it.form["id"] == listOf("12") } }
    }

    @Test
    fun pushedEvents_onTheirOwnScreen_neitherCountNorRepeat() {
        AppVm.user.value = User(doctor_id = 5)
        serve(emptyMap())
        // A meeting push on the meeting history screen neither counts, posts nor notifies.
        val meeting = pushes(MeetHistoryActivity::class.java, "TYPE_MEET:STATE" to "{}")
        assertEquals(listOf(0, 0, 0), listOf(count("room_video"), meeting.first.size, meeting.second.size))

        val reminder = pushes(WorkNoticeActivity::class.java, "TYPE_INTENTION_PROCESSING_REMINDER" to "{}")
        // A reminder on the reminders screen still posts its event but adds nothing to the unread
        // count.
        assertEquals(0 to listOf("IntentionSystemMessage"), count("intention_message") to reminder.first.map { it.first })

        // on the official messages a new one is told by a notification that opens that screen
        val official = pushes(OfficialMessageActivity::class.java, "TYPE_ALL:SYSTEM_MESSAGE" to "{}")
        // On the official screen the new message is not counted, yet it raises one notification
        // whose intent opens that screen.
        assertEquals(0 to OfficialMessageActivity::class.java.name,
            count("official_message") to shadowOf(official.second.single().contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun unknownPushesAndOtherFriendChangesAreIgnored() {
        // No routes are served, so any request would go unanswered; the check below only counts
        // requests to the member list.
        serve(emptyMap())
        val (posts, shown) = pushes(Activity::class.java, "TYPE_DOCTOR:SOMETHING_NEW" to "{}",
            "TYPE_CUSTOMER:CONTRACT_FRIEND_CHANGE" to """{"type":"dnd_status","friend_id":"11"}""")
        Thread.sleep(300) // a member list fetch would run on an OkHttp thread
        // An unknown type and a dnd_status friend change post nothing, notify nothing and fetch no
        // member list.
        assertEquals(listOf(emptyList<Any>(), emptyList(), emptyList()),
            listOf(posts, shown, standIn.requests.filter { it.path == "/api/contract/list" }))
    }
}
