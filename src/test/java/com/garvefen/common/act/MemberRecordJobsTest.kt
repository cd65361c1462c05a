package com.garvefen.common.act

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.garvefen.common.bean.User
import com.garvefen.common.im.fragment.FdtFragment
import com.garvefen.common.vm.AppVm
import com.garvefen.healthdoctor.act.FdtListActivity
import com.garvefen.standin.StandInTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.time.Duration
import com.garvefen.healthdoctor.R as H

/**
 * Member records and lists: team lists (K7).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class MemberRecordJobsTest : StandInTest() {
    private val screens = mutableListOf<ActivityController<*>>()
    private val user = AppVm.user.value

    @After
    fun closeScreens() {
        screens.forEach { it.pause().stop().destroy() }
        AppVm.user.value = user
    }

    private fun requestsTo(path: String) = standIn.requests.filter { it.path == path }

    private fun <T : Activity> start(cls: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(cls, intent).setup().also { screens += it }.get()

    private fun intent(cls: Class<*>) = Intent(RuntimeEnvironment.getApplication(), cls)

    private fun tap(view: View) {
        Thread.sleep(510) // click2 drops a second tap within 500 ms
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(510))
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun RecyclerView.rows(n: Int) = waitFor("$n rows") { adapter?.itemCount == n && findViewHolderForAdapterPosition(n - 1) != null }


    @Test
    fun myTeams_listsTheDoctorsTeams_andARowOpensTheAdvisorTeamByItsId() {
        AppVm.user.value = User(doctor_id = 5)
        serve(mapOf("POST /api/fdt/list" to mapOf("pages" to 1, "records" to listOf(
            mapOf("fdt_id" to 21, "cst_id" to 31, "team_name" to "Heart team"), mapOf("fdt_id" to 22, "team_name" to "Sleep team")))))
        val a = start(FdtListActivity::class.java, intent(FdtListActivity::class.java).putExtra("is_service", false))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) // autoRefresh animates before it loads
        assertEquals("我的团队", a.titleBar().title.toString())
        val list = a.findViewById<RecyclerView>(H.id.recyclerView)
        list.rows(2)
        assertEquals(listOf("Heart team", "Sleep team"), (0..1).map {
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<android.widget.TextView>(H.id.tv_title).text.toString() })
        val sent = requestsTo("/api/fdt/list").single().form
        assertEquals(listOf(listOf("1"), listOf("5")), listOf(sent["page"], sent["doctor_id"]))
        tap(list.findViewHolderForAdapterPosition(1)!!.itemView)
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(listOf("健康顾问团队", FdtFragment::class.java.name), listOf(next.getStringExtra("title"), next.getStringExtra("fragment")))
        val args = next.getBundleExtra("fragBundles")!!
        assertEquals(listOf("22", false), listOf(args.getString("fdt_id"), args.getBoolean("is_service")))
    }

    @Test
    fun serviceTeams_askTheServiceList_andAnEmptyAnswerShowsTheEmptyState() {
        serve(mapOf("POST /api/cst/list" to mapOf("pages" to 0, "records" to emptyList<Any>())))
        val a = start(FdtListActivity::class.java, intent(FdtListActivity::class.java).putExtra("is_service", true))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("客服团队", a.titleBar().title.toString())
        waitFor("the empty state") { a.findViewById<View>(H.id.loading).withText("暂无数据")?.visibility == View.VISIBLE }
        assertNotNull(requestsTo("/api/cst/list").single())
    }
}
