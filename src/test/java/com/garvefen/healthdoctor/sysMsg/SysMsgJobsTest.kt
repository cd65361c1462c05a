package com.garvefen.healthdoctor.sysMsg

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garvefen.common.androidktx.core.putInt
import com.garvefen.common.androidktx.core.sp
import com.garvefen.common.bean.User
import com.garvefen.common.vm.AppVm
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.intention.act.IntentionDetailActivity
import com.garvefen.healthdoctor.sysMsg.fragment.NoticeFragment
import com.garvefen.healthdoctor.sysMsg.act.MessageActivity
import com.garvefen.healthdoctor.sysMsg.act.OfficialMessageActivity
import com.garvefen.healthdoctor.sysMsg.act.WorkNoticeActivity
import com.garvefen.standin.StandInTest
import org.junit.After
import com.google.gson.Gson
import com.qmuiteam.qmui.widget.tab.QMUITabSegment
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

/** System messages: work reminders (J1), official messages (J2), message centre (J3), pushed system events (J5). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class SysMsgJobsTest : StandInTest() {
    private val statistics = "/new/api/businessMessageLog/statistics"
    private val screens = mutableListOf<ActivityController<*>>()
    private val user = AppVm.user.value

    @After
    fun closeScreens() {
        screens.forEach { it.pause().stop().destroy() }
        sp("chat_sp_group").putInt("5_official_message_num", 0)
        AppVm.user.value = user
    }

    private fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent(RuntimeEnvironment.getApplication(), cls)): T =
        Robolectric.buildActivity(cls, intent).setup().also { screens += it }.get()

    private fun tap(view: View) {
        Thread.sleep(510) // click2 drops a second tap within 500 ms
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(510))
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun RecyclerView.row(i: Int) = findViewHolderForAdapterPosition(i)!!.itemView

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun messageCentre_showsEachKindsUnreadCount_andOpensItsScreen() {
        AppVm.user.value = User(doctor_id = 5)
        sp("chat_sp_group").putInt("5_official_message_num", 2)
        serve(mapOf("GET $statistics" to mapOf("readTotal" to 1, "unReadTotal" to 120, "allTotal" to 121)))
        val centre = start(MessageActivity::class.java)
        val rows = centre.findViewById<RecyclerView>(R.id.rvMessageControl)
        waitFor("the reminder count") { rows.row(1).findViewById<View>(R.id.tvMsgUnReadNum).visibility == View.VISIBLE }
        assertEquals(listOf("官方消息" to "2", "工作提醒" to "99+"),
            (0..1).map { rows.row(it).text(R.id.tvMsgTit) to rows.row(it).text(R.id.tvMsgUnReadNum) })

        tap(rows.row(0))
        assertEquals(OfficialMessageActivity::class.java.name, shadowOf(centre).nextStartedActivity.component!!.className)
        tap(rows.row(1))
        assertEquals(WorkNoticeActivity::class.java.name, shadowOf(centre).nextStartedActivity.component!!.className)
    }

    @Test
    fun workReminders_listUnreadAndAll_readingAReminderOpensItsIntentionAndMarksItRead() {
        val reminder = mapOf("extend" to "31", "messageId" to 7, "messageType" to "TYPE_INTENTION_PROCESSING_REMINDER",
            "sendLongTime" to 0, "sendTime" to "", "text" to "请处理意向单", "readFlag" to 0, "title" to "意向单提醒")
        val other = reminder + mapOf("extend" to "", "messageId" to 8, "messageType" to "TYPE_INTENTION_WAIT_PROCESSING_REMINDER",
            "readFlag" to 1, "title" to "待处理")
        serve(mapOf("GET $statistics" to mapOf("readTotal" to 1, "unReadTotal" to 1, "allTotal" to 2),
            "POST /new/api/businessMessageLog/pageList" to mapOf("current" to 1, "pages" to 1, "size" to 100, "total" to 2,
                "records" to listOf(reminder, other)),
            "POST /new/api/businessMessageLog/read/7" to ""))
        val notice = start(WorkNoticeActivity::class.java)
        val tabs = notice.findViewById<QMUITabSegment>(R.id.TabSegment)
        waitFor("the tabs") { tabs.tabCount == 2 }
        assertEquals(listOf("未读消息(1)", "全部消息(2)"), (0..1).map { tabs.getTab(it).text.toString() })
        waitFor("the pages") { notice.listFragment.all { it.view != null } }
        val (unread, all) = notice.listFragment.map { (it as NoticeFragment).requireView().findViewById<RecyclerView>(R.id.rvMessage) }
        waitFor("both lists") { listOf(unread, all).all { it.adapter?.itemCount == 2 && it.findViewHolderForAdapterPosition(1) != null } }
        assertEquals(setOf(2.0, 0.0), standIn.requests.filter { it.path.endsWith("pageList") }
            .map { Gson().fromJson(it.json, Map::class.java).let { q -> assertEquals(1.0, q["page"]); q["queryType"] } }.toSet())
        assertEquals(listOf("查看详情", "我知道了"), (0..1).map { all.row(it).text(R.id.tvMsgTip) })

        tap(unread.row(0).findViewById(R.id.llMoreBody))
        waitFor("the read reminder") { unread.adapter!!.itemCount == 1 }
        assertEquals(View.INVISIBLE, all.row(0).findViewById<View>(R.id.imMsgState).visibility)
        val opened = shadowOf(notice).nextStartedActivity
        assertEquals(IntentionDetailActivity::class.java.name to 31, opened.component!!.className to opened.getIntExtra("intentionId", 0))
        waitFor("the counts again") { standIn.requests.count { it.path == statistics } == 2 }
    }
}
