/*
 * Robolectric tests for the member list, the advisor team and advisor detail, contact info with
 * do-not-disturb and remark, summary history and the article detail. Each test serves routes on
 * the test backend, starts the screens with start, taps through them and checks shown text, the
 * next started intent and the form, JSON or query of recorded requests. screens and user mirror
 * ChatScreenTest's teardown: every started screen is destroyed after the test and AppVm.user is
 * put back. container reproduces FragContainerActivity.start, which starts from the application
 * context, so its intent is read from the application's shadow rather than an activity's.
 */
package com.garvefen.common.act

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garvefen.common.R
import com.garvefen.common.androidktx.widget.SuperLayout
import com.garvefen.common.article.act.ArticleDetailActivity
import com.garvefen.common.base.FragContainerActivity
import com.garvefen.common.im.fragment.FdtFragment
import com.garvefen.healthdoctor.fragment.MemberFragment
import com.garvefen.common.bean.User
import com.garvefen.common.androidktx.livedata.StateLiveData
import com.garvefen.common.vm.AppVm
import com.garvefen.standin.BackendStandIn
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

/**
 * Member list, advisor team and detail with articles, contact info and remark,
 * summary history, article read and save.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class MemberJobsTest : StandInTest() {
    private val screens = mutableListOf<ActivityController<*>>()
    /**
     * Captured per test instance and restored in closeScreens, since some tests replace
     * AppVm.user.
     */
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
        // Real time and looper time both move on 510 ms, so the 500 ms double-tap guard lets this
        // tap through.
        Thread.sleep(510) // click2 drops a second tap within 500 ms
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(510))
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Opens the container the way FragContainerActivity.start does, from the application context. */
    private fun container(title: String, fragment: Class<*>, args: Bundle? = null): FragContainerActivity {
        // The start call leaves its intent on the application's shadow, where the next line picks
        // it up.
        FragContainerActivity.start(title, fragment.name, args)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        return start(FragContainerActivity::class.java, app.nextStartedActivity)
    }

    /**
     * Waits until the adapter holds n items and the last one is bound, so every row can be read.
     */
    private fun RecyclerView.rows(n: Int) = waitFor("$n rows") { adapter?.itemCount == n && findViewHolderForAdapterPosition(n - 1) != null }

    /**
     * Switch state is read back as the resource id the right image was created from.
     */
    private fun SuperLayout.icon() = shadowOf(rightImageView().drawable).createdFromResId

    @Test
    fun contactInfo_switchesDndBothWays_andARemarkIsSavedAndReloadsTheInfo() {
        val info = "/api/user/friend-info"
        serve(mapOf("POST $info" to mapOf("id" to 3, "friend_id" to 11, "customer_name" to "Li", "remarks" to "old",
            "show_type" to 1, "block_msg" to "3"),
            "POST /api/user/black-user" to "", "POST /api/user/un-black-user" to "", "POST /api/user/remarks" to ""))
        val a = start(ChatUserInfoActivity::class.java, intent(ChatUserInfoActivity::class.java).putExtra("friend_id", "11")
            .putExtra("is_show_send_msg_btn", false))
        val dnd = a.findViewById<SuperLayout>(R.id.sl_dnd)
        // The name is shown with the 姓名: prefix.
        waitFor("the info") { a.findViewById<TextView>(R.id.tv_user_name).text == "姓名:Li" }
        // The info request carries the friend_id from the intent.
        assertEquals(listOf("11"), requestsTo(info).single().form["friend_id"])
        // Each row has its label, and the chat's page (is_show_send_msg_btn=false) shows no 发消息
        assertEquals(listOf("备注", "消息免打扰", "清空聊天记录"), listOf(R.id.sl_remarks, R.id.sl_dnd, R.id.sl_clear)
            .map { a.findViewById<SuperLayout>(it).leftTextView().text.toString() })
        // With is_show_send_msg_btn false the send-message button is not shown.
        assertEquals(false, a.findViewById<View>(R.id.tv_send_msg).isShown)
        assertEquals("old", a.findViewById<SuperLayout>(R.id.sl_remarks).rightTextView().text.toString())
        // block_msg "3" counts as blocked: the tap unblocks, the next one blocks again
        assertEquals(R.mipmap.icon_switch_on, dnd.icon())
        tap(dnd)
        // The icon turns off only after the unblock round trip, hence the wait.
        waitFor("switch off") { dnd.icon() == R.mipmap.icon_switch_off }
        tap(dnd)
        waitFor("switch on") { dnd.icon() == R.mipmap.icon_switch_on }
        // Exactly one unblock and one block request were sent, each for friend 11.
        assertEquals(listOf(listOf("11"), listOf("11")), listOf("/api/user/un-black-user", "/api/user/black-user")
            .map { requestsTo(it).single().form["friend_id"] })

        // The remark screen gets the loaded record and sends the chosen field
        tap(a.findViewById(R.id.sl_remarks))
        val next = shadowOf(a).nextStartedActivity
        // The remark screen gets the loaded record's id, friend id, remark and show_type, the last
        // as a Long.
        assertEquals(listOf("3", "11", "old", 1L), listOf(next.getStringExtra("id"), next.getStringExtra("friend_id"),
            next.getStringExtra("remarks"), next.getLongExtra("show_type", -1)))
        val r = start(ChatRemarksActivity::class.java, next)
        assertEquals("old", r.findViewById<EditText>(R.id.et_remarks).text.toString())
        // The loaded show_type 1 makes iv_remarks visible on arrival.
        assertEquals(View.VISIBLE, r.findViewById<View>(R.id.iv_remarks).visibility)
        // Tapping rl_name switches the chosen field, so show_type goes out as 0 below.
        tap(r.findViewById(R.id.rl_name))
        r.findViewById<EditText>(R.id.et_remarks).setText(" new ")
        tap(r.titleBar().rightTextView())
        waitFor("the remark saved") { r.isFinishing }
        val sent = requestsTo("/api/user/remarks").single().form
        // The remark is trimmed from " new " to "new" before sending.
        assertEquals(listOf(listOf("3"), listOf("new"), listOf("0")), listOf("id", "remarks", "show_type").map { sent[it] })
        // Saving a remark makes the info screen request its data again.
        waitFor("the info reloaded") { requestsTo(info).size == 2 }
    }

    @Test
    fun summaryHistory_listsTheGroupsSummaries_andARowOpensItsDetail() {
        serve(mapOf("POST /api/chat/summary-list" to mapOf("pages" to 1, "records" to listOf(
            mapOf("content" to "first", "sent_time" to 1_700_000_000_000L), mapOf("content" to "second", "sent_time" to 1_700_000_100_000L)))))
        val h = start(SummaryHistoryActivity::class.java, intent(SummaryHistoryActivity::class.java).putExtra("group_id", "g1"))
        val list = h.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("the rows") { list.adapter?.itemCount == 2 && list.findViewHolderForAdapterPosition(1) != null }
        val sent = requestsTo("/api/chat/summary-list").single().form
        // The first load asks for page 1 of the group id from the intent.
        assertEquals(listOf(listOf("1"), listOf("g1")), listOf(sent["page"], sent["group_id"]))
        tap(list.findViewHolderForAdapterPosition(1)!!.itemView)
        val next = shadowOf(h).nextStartedActivity
        assertEquals(SummaryDetailActivity::class.java.name, next.component!!.className)
        val d = start(SummaryDetailActivity::class.java, next)
        // The tapped second row opens a detail showing that row's content.
        assertEquals("second", d.findViewById<TextView>(R.id.tvContent).text.toString())
    }

    @Test
    fun summaryHistory_loadMoreAfterAFailedPage_asksForThatPageAgain() {
        // pages 3 leaves more pages after page 1, so loadMore is allowed to ask.
        val data = mapOf("POST /api/chat/summary-list" to mapOf("pages" to 3, "records" to listOf(
            mapOf("content" to "first", "sent_time" to 1_700_000_000_000L))))
        serve(data)
        val h = start(SummaryHistoryActivity::class.java, intent(SummaryHistoryActivity::class.java).putExtra("group_id", "g1"))
        val list = h.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("page 1") { list.adapter?.itemCount == 1 }
        standIn.stop() // page 2 fails: no server answers
        h.memberVM.loadMore()
        waitFor("the failure") { h.memberVM.listData.state.value == StateLiveData.State.Error }
        // A new backend on the same port serves the same data for the retry.
        val back = BackendStandIn().also { it.start(data, port) }
        try {
            h.memberVM.loadMore()
            waitFor("page 2") { list.adapter?.itemCount == 2 }
            // The retry asks for page 2 again rather than page 3, so the failed page is not
            // skipped.
            assertEquals(listOf("2"), back.requests.single().form["page"])
        } finally {
            back.stop()
        }
    }

    @Test
    fun articleDetail_countsARead_showsTheArticle_andSaveTogglesBetweenRemoveAndAdd() {
        // customer_id 9 is the value the collect requests must carry.
        AppVm.user.value = User(doctor_id = 5, customer_id = 9)
        serve(mapOf("GET /api/article/detail" to mapOf("id" to 42, "title" to "Sleep", "is_collect" to 1),
            "GET /api/article/add-read" to "", "GET /api/article/list/audio" to emptyList<Any>(),
            "POST /api/article/collect/add" to "", "POST /api/article/collect/remove" to ""))
        val a = start(ArticleDetailActivity::class.java, intent(ArticleDetailActivity::class.java).putExtra("id", 42L))
        waitFor("the article") { a.findViewById<TextView>(R.id.tvTile).text == "Sleep" }
        waitFor("the read") { requestsTo("/api/article/add-read").isNotEmpty() }
        // Opening the article counts a read, sent as a query id of 42.
        assertEquals(listOf("42"), requestsTo("/api/article/add-read").single().query["id"])
        val save = a.titleBar().rightImageView2()
        // is_collect 1 shows the saved icon at first.
        assertEquals(R.drawable.icon_save_ed, shadowOf(save.drawable).createdFromResId)
        tap(save)
        // The icon flips at once on tap, before the remove request is seen.
        assertEquals(R.drawable.icon_no_save_black, shadowOf(save.drawable).createdFromResId)
        waitFor("the removal") { requestsTo("/api/article/collect/remove").isNotEmpty() }
        tap(save)
        assertEquals(R.drawable.icon_save_ed, shadowOf(save.drawable).createdFromResId)
        waitFor("the save") { requestsTo("/api/article/collect/add").isNotEmpty() }
        val body = """{"customer_id":9,"article_id":42}"""
        // Remove and add each ran once, with the same body naming customer 9 and article 42.
        assertEquals(listOf(body, body), listOf("remove", "add").map { requestsTo("/api/article/collect/$it").single().json })
    }

    @Test
    fun memberList_groupsByPinyinInitialWithHeaders_andARowOpensTheProfile() {
        fun member(id: Int, name: String) = mapOf("customerId" to id, "customerCode" to "C$id", "customerName" to name, "imGroupId" to "g$id")
        // The names cover a Latin letter, several Chinese initials and a digit, so grouping and
        // the "#" group are both exercised.
        serve(mapOf("GET /new/api/doctorGroup/customerList/1" to listOf(member(1, "赵一"), member(2, "Ann"), member(3, "9号"),
            member(4, "李四"), member(5, "阿五"))))
        val host = container("会员列表", MemberFragment::class.java)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) // autoRefresh animates before it loads
        val list = host.findViewById<RecyclerView>(com.garvefen.healthdoctor.R.id.recyclerView)
        list.rows(5)
        fun row(i: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView
        fun text(i: Int, id: Int) = row(i).findViewById<TextView>(id).text.toString()
        // A-Z groups in letter order (arrival order kept within a letter), then "#"
        assertEquals(listOf("Ann", "阿五", "李四", "赵一", "9号"), (0..4).map { text(it, com.garvefen.roommeet.R.id.tvName) })
        val index = com.garvefen.healthdoctor.R.id.tvIndex
        // Only the first row of each letter shows its header: 阿五 shares A with Ann, so its header
        // is hidden and read as empty.
        assertEquals(listOf("A", "", "L", "Z", "#"), (0..4).map {
            if (row(it).findViewById<View>(index).visibility == View.VISIBLE) text(it, index) else "" })
        // Row 2 is 李四, so the profile opens for member 4 and group g4.
        tap(row(2))
        val next = shadowOf(host).nextStartedActivity
        assertEquals(MemberHealthActivity::class.java.name, next.component!!.className)
        assertEquals(listOf("4", "g4"), listOf(next.getStringExtra("member_id"), next.getStringExtra("group_id")))
    }

    @Test
    fun advisorTeam_listsTheGroupsAdvisors_andTheDetailShowsTheAdvisorAndOpensAnArticle() {
        serve(mapOf("GET /new/api/customerDoctorGroup/doctorList/1" to listOf(
                mapOf("doctorId" to 7, "doctorName" to "Wang", "title" to "Chief", "department" to "Heart", "tags" to listOf("a"))),
            "GET /new/api/doctor/7" to mapOf("doctorId" to 7, "doctorName" to "Wang", "title" to "Chief", "skill" to "sleep",
                "remarks" to "intro", "tags" to listOf("t1", "t2", "t3")),
            "POST /api/article/list_doctor" to mapOf("records" to listOf(mapOf("id" to 42, "title" to "Sleep", "pub_time" to 1_700_000_000_000L)))))
        // The fragment reads groupId and is_service from the arguments the container passes
        // through.
        val host = container("健康顾问团队", FdtFragment::class.java, Bundle().apply { putString("groupId", "g1"); putBoolean("is_service", false) })
        val team = host.findViewById<RecyclerView>(R.id.rvFtd)
        team.rows(1)
        val row = team.findViewHolderForAdapterPosition(0)!!.itemView
        // tvPart joins title and department with padding spaces.
        assertEquals(listOf("Wang", "  Chief  Heart"), listOf(R.id.tvName, R.id.tvPart).map { row.findViewById<TextView>(it).text.toString() })
        tap(row)
        val next = shadowOf(host).nextStartedActivity
        // The tapped row opens the detail with that advisor's id as a Long.
        assertEquals(7L, next.getLongExtra("doctorId", -1))

        val d = start(DoctorDetailActivity::class.java, next)
        waitFor("the advisor") { d.findViewById<TextView>(R.id.tvSkill).text == "sleep" }
        // Only the first two of the three tags are shown in the tag views.
        assertEquals(listOf("Wang", "Chief", "intro", "t1", "t2"), listOf(R.id.tvLeft, R.id.tvSub, R.id.tvIntro, R.id.tv_area_tag_1,
            R.id.tv_area_tag_2).map { d.findViewById<TextView>(it).text.toString() })
        val articles = d.findViewById<RecyclerView>(R.id.rv_article)
        articles.rows(1)
        // The article list asks for page 1 of doctor 7's articles.
        assertEquals(listOf(listOf("7"), listOf("1")), requestsTo("/api/article/list_doctor").single().form.let { listOf(it["doctor_id"], it["page"]) })
        // The articles' section title is visible once the list has a row.
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.tv_bot_title).visibility)
        tap(articles.findViewHolderForAdapterPosition(0)!!.itemView)
        val article = shadowOf(d).nextStartedActivity
        assertEquals(ArticleDetailActivity::class.java.name, article.component!!.className)
        // Tapping an article opens its detail with the article's id as a Long.
        assertEquals(42L, article.getLongExtra("id", -1))
    }
}
