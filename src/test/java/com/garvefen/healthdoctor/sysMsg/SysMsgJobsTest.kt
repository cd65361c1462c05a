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
import com.garvefen.healthdoctor.sysMsg.act.MessageActivity
import com.garvefen.healthdoctor.sysMsg.act.OfficialMessageActivity
import com.garvefen.healthdoctor.sysMsg.act.WorkNoticeActivity
import com.garvefen.standin.StandInTest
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
}
