package com.garvefen.healthdoctor.intention

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.garvefen.common.androidktx.widget.TitleBar
import com.garvefen.common.base.FragContainerActivity
import com.garvefen.common.base.FragmentCommonActivity
import com.garvefen.common.bean.User
import com.garvefen.common.vm.AppVm
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.intention.act.IntentionDetailActivity
import com.garvefen.healthdoctor.intention.act.InviteHistoryActivity
import com.garvefen.healthdoctor.intention.act.SearchMemberOrDoctorActivity
import com.garvefen.healthdoctor.intention.act.SearchVipMemberActivity
import com.garvefen.healthdoctor.intention.act.TemplateActivity
import com.garvefen.healthdoctor.intention.fragment.IntentionOrderListFragment
import com.garvefen.healthdoctor.taskBoard.fragment.TaskAnnexFragment
import com.garvefen.healthdoctor.workOrder.fragment.WorkOrderDetailFragment
import com.garvefen.healthdoctor.workOrder.fragment.WorkOrderFragment
import com.garvefen.standin.StandInTest
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import org.json.JSONObject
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
import java.time.Duration

/**
 * Intentions: convert into a demand, open the demand it went into, its attachments, invite a member to
 * upload and look up a member or consultant.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class IntentionMoreJobsTest : StandInTest() {
    private val app = RuntimeEnvironment.getApplication()
    private val screens = mutableListOf<ActivityController<*>>()
    /**
     * Captured when the test instance is created, before any test changes it, so closeScreens can
     * restore it for the next test.
     */
    private val user = AppVm.user.value

    @After
    fun closeScreens() {
        screens.forEach { it.pause().stop().destroy() }
        // Tests set AppVm.user directly, and without this restore the next test would start with
        // that user.
        AppVm.user.value = user
    }

    /**
     * Same record shape as in IntentionJobsTest. Fields in extra are added last and override the
     * defaults.
     */
    private fun intention(id: Int, state: Int, extra: Map<String, Any?> = emptyMap()) = mapOf("workOrderId" to id,
        "workOrderName" to "I$id", "workOrderCode" to "", "state" to state, "stateName" to "s$state", "createTime" to "", "remark" to "") + extra

    /**
     * The controller is recorded before setup(), so a screen that fails during setup is still
     * destroyed in closeScreens.
     */
    private fun <T : FragmentActivity> launch(controller: ActivityController<T>): T = controller.also { screens += it }.setup().get()
    private fun <T : FragmentActivity> start(cls: Class<T>, intent: Intent): T = launch(Robolectric.buildActivity(cls, intent))
    /**
     * Assumes the next intent the activity started is meant for FragmentCommonActivity; whatever
     * it is, it is launched in that class.
     */
    private fun startedFrom(activity: FragmentActivity) = start(FragmentCommonActivity::class.java, shadowOf(activity).nextStartedActivity)

    private fun tap(view: View) {
        Thread.sleep(510) // click2 drops a second tap within 500 ms
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(510))
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
    private fun FragmentActivity.tap(id: Int) = tap(findViewById<View>(id))
    private fun FragmentActivity.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)
    /**
     * Takes the part after "/new/api/", so "workOrder/21" matches "/new/api/workOrder/21" exactly.
     */
    private fun requests(path: String) = standIn.requests.filter { it.path == "/new/api/$path" }
    /**
     * Waits until the row is bound, because an adapter can count items before layout has created
     * their holders.
     */
    private fun RecyclerView.row(i: Int): View {
        waitFor("row $i") { findViewHolderForAdapterPosition(i) != null }
        return findViewHolderForAdapterPosition(i)!!.itemView
    }
    /**
     * Reads every row, each after its own wait, so the list must be tall enough for all of them to
     * be laid out.
     */
    private fun RecyclerView.texts(id: Int) = (0 until adapter!!.itemCount).map { row(it).findViewById<TextView>(id).text.toString() }

    @Test
    fun convertFromTheDetail_needsATitle_getsAnOwnerAndAMatter_andIsTransferred() {
        // The detail is in state 1 with doctorId 5, demandCustomerId 3 and one material. The
        // doctor search yields Wang (12) and the customer search yields 甲 (4). Both pickers take
        // their first row.
        serve(mapOf("GET /new/api/intention/doctor/7" to intention(7, 1, mapOf("doctorId" to 5, "demandCustomerId" to 3,
            "serviceCustomerInfo" to mapOf("customerName" to "Li", "telNumber" to "13800000000"),
            "materials" to listOf(mapOf("fileName" to "r.pdf", "fileUrl" to "http://127.0.0.1/r.pdf")))),
            "POST /new/api/doctor/fuzzyQuery" to mapOf("records" to listOf(mapOf("doctorId" to 12, "doctorName" to "Wang"))),
            "POST /new/api/customer/fuzzyQuery" to mapOf("records" to listOf(mapOf("customerId" to 4, "customerName" to "甲"))),
            "POST /new/api/workOrder/intention/transfer" to ""))
        AppVm.user.value = User(doctor_id = 5)
        val detail = start(IntentionDetailActivity::class.java, Intent(app, IntentionDetailActivity::class.java).putExtra("intentionId", 7))
        // With the user's id matching doctorId 5, the submit button reads "转为需求" once the detail
        // is bound.
        waitFor("the detail") { detail.findViewById<TextView>(R.id.btnSubmit).text == "转为需求" }
        detail.tap(R.id.btnSubmit)
        val form = startedFrom(detail)
        // The conversion form starts with the intention's name as the demand title.
        assertEquals("I7", form.findViewById<EditText>(R.id.etTaskTit).text.toString())
        form.type(R.id.etTaskTit, "")
        form.tap(R.id.btnPush)
        // An empty title is refused with a toast, and nothing is sent.
        assertEquals("需求标题不能为空", toast())
        form.type(R.id.etTaskTit, "转诊随访")
        form.type(R.id.tvDesc, "两周内")

        // Intents started from the application queue up, so this drains them until the first one
        // for FragContainerActivity, discarding the others. If the queue runs out first, first()
        // throws.
        fun pickFirstRow() {
            val pickerIntent = generateSequence { shadowOf(app).nextStartedActivity }.first { it.component?.className == FragContainerActivity::class.java.name }
            tap(start(FragContainerActivity::class.java, pickerIntent).findViewById<RecyclerView>(R.id.memberRv).row(0))
        }
        form.tap(R.id.tvFzNameVal)
        pickFirstRow()
        // The form's handler field shows the doctor picked from the first row.
        assertEquals("Wang", form.findViewById<TextView>(R.id.tvFzNameVal).text.toString())

        // The add-matter form is started from the conversion form.
        form.tap(R.id.btnAddTask)
        val matter = startedFrom(form)
        matter.type(R.id.etTaskTit, "复查")
        matter.tap(R.id.tvXqNameVal)
        pickFirstRow()
        // Picking a customer for the matter must not disturb the handler already picked on the
        // conversion form.
        assertEquals(listOf("甲", "Wang"), listOf(matter.findViewById<TextView>(R.id.tvXqNameVal), form.findViewById<TextView>(R.id.tvFzNameVal))
            .map { it.text.toString() })
        matter.type(R.id.tvDesc, "查血")
        matter.tap(R.id.btnPush)
        // 编辑事项 opens the matter filled, and saving it replaces the row
        var row = form.window.decorView.withText("复查")!!
        while (row.parent !is RecyclerView) row = row.parent as View
        tap(row.findViewById(R.id.tvWaitTaskAction))
        // The action opens a dialog; the "编辑事项" option is clicked through its nearest ancestor
        // with a listener.
        var item = ShadowDialog.getLatestDialog().window!!.decorView.withText("编辑事项")!!
        while (!item.hasOnClickListeners()) item = item.parent as View
        tap(item)
        val edit = startedFrom(form)
        // The edit form comes back filled with the saved title and customer.
        assertEquals(listOf("复查", "甲"), listOf(edit.findViewById<TextView>(R.id.etTaskTit), edit.findViewById<TextView>(R.id.tvXqNameVal))
            .map { it.text.toString() })
        edit.type(R.id.etTaskTit, "复查血常规")
        edit.tap(R.id.btnPush)
        // Saving the edited matter returns to the conversion form, which is then submitted.
        form.tap(R.id.btnPush)
        waitFor("the transfer and the way back") { requests("workOrder/intention/transfer").isNotEmpty() && form.isFinishing }
        val sent = JSONObject(requests("workOrder/intention/transfer").single().json!!)
        // sourceId 7 is the intention, doctorId 12 the picked handler, demandCustomerId 3 comes
        // from the detail answer, and state is 1.
        assertEquals(listOf(7, 12, 3, 1), listOf("sourceId", "doctorId", "demandCustomerId", "state").map { sent.getInt(it) })
        assertEquals(listOf("转诊随访", "两周内"), listOf(sent.getString("workOrderName"), sent.getString("remark")))
        assertEquals("r.pdf", sent.getJSONArray("materials").getJSONObject(0).getString("fileName"))
        val matters = sent.getJSONArray("matterList")
        // A single matter with the edited title shows the edit replaced the row instead of adding
        // a second one. Its demandCustomerId 4 is the customer picked for it.
        assertEquals(listOf(1, "复查血常规", 4), listOf(matters.length(), matters.getJSONObject(0).getString("matterName"),
            matters.getJSONObject(0).getInt("demandCustomerId")))
    }

    @Test
    fun aScheduledIntentionOpensItsDemand_andItsAttachmentsListVoiceFirst() {
        // Intention 8 is in state 2 and names demandId 21. Each demand tab's list answer holds one
        // record, D21.
        serve(mapOf("GET /new/api/workOrder/statistics" to mapOf("intentionTotal" to 1),
            "POST /new/api/workOrder/pageList" to mapOf("records" to listOf(mapOf("workOrderId" to 21, "workOrderName" to "D21", "workOrderCode" to "",
                "state" to 1, "stateName" to "进行中", "role" to 1, "createTime" to "", "createByUserName" to "", "remark" to "", "doctorName" to "",
                "matterStatistics" to mapOf("passTotal" to 0, "validTotal" to 0)))),
            "POST /new/api/intention/doctor/pageList" to mapOf("total" to 1, "records" to listOf(intention(8, 2, mapOf("demandId" to 21,
                "sounds" to listOf(mapOf("fileName" to "v.mp3", "fileUrl" to "http://127.0.0.1/v.mp3")),
                "materials" to listOf(mapOf("fileName" to "r.pdf", "fileUrl" to "http://127.0.0.1/r.pdf")))))),
            "GET /new/api/workOrder/21" to mapOf("workOrderId" to 21, "workOrderName" to "D21", "role" to 0, "state" to 1,
                "matterStatistics" to mapOf("passTotal" to 0, "validTotal" to 0))))
        val host = start(FragmentCommonActivity::class.java, QMUIFragmentActivity.intentOf(app, FragmentCommonActivity::class.java,
            WorkOrderFragment::class.java, Bundle().apply { putInt("position", 0) }))
        val tabs = host.supportFragmentManager.fragments.single()
        waitFor("the intention tab") { tabs.childFragmentManager.fragments.any { it is IntentionOrderListFragment } }
        val list = tabs.childFragmentManager.fragments.filterIsInstance<IntentionOrderListFragment>().single()
            .requireView().findViewById<RecyclerView>(R.id.workOrdersRv)

        // For this intention the state button opens its demand rather than a menu.
        tap(list.row(0).findViewById(R.id.btnState))
        val demand = startedFrom(host)
        // The opened detail fragment is given the demandId 21 from the row.
        assertEquals(21, demand.supportFragmentManager.fragments.filterIsInstance<WorkOrderDetailFragment>().single().workOrderId)
        waitFor("the demand") { requests("workOrder/21").isNotEmpty() }

        // The attachment button adds a files fragment to the host itself instead of starting an
        // activity.
        tap(list.row(0).findViewById(R.id.tvWaitTaskAccessory))
        val files = host.supportFragmentManager.fragments.filterIsInstance<TaskAnnexFragment>().single()
        assertEquals("意向文件", files.titleBar().title.toString())
        // The voice note is listed before the material, whatever their order in the answer.
        assertEquals(listOf("v.mp3", "r.pdf"), files.mAdapter.data.map { it.fileName })

        // back from the files, the intentions and each demand tab list their row once
        host.onBackPressed()
        // One count per child fragment. A fragment whose view or list is not yet created counts as
        // 0, so the wait below cannot pass early.
        val rows = { tabs.childFragmentManager.fragments.map { it.view?.findViewById<RecyclerView>(R.id.workOrdersRv)?.adapter?.itemCount ?: 0 } }
        // Two intention list requests show the list was fetched again. Five child fragments are
        // expected, and each must show at least one row.
        waitFor("the lists again") { requests("intention/doctor/pageList").size == 2 && rows().size == 5 && rows().all { it > 0 } }
        // Exactly one row in each of the five lists means nothing was appended twice when the
        // lists were fetched again.
        assertEquals(List(5) { 1 }, rows())
    }

    @Test
    fun inviteAMember_needsAPick_opensTheInvitation_andTheHistoryListsBothStates() {
        // customerRealName is the name the rows show, and customerCode is shown on the invitation
        // as the member ID.
        val member = mapOf("customerId" to 3, "customerCode" to "C3", "customerName" to "甲", "customerRealName" to "张甲",
            "gender" to 1, "headPortrait" to "", "telNumber" to "13800000000")
        serve(mapOf("POST /new/api/customer/multiFuzzyQuery" to mapOf("records" to listOf(member)),
            "POST /new/api/intention/doctor/sharePageList" to mapOf("records" to listOf(mapOf("inviteInfo" to "邀请张甲",
                "inviteTime" to "12-01", "stateName" to "未上传")))))
        val search = start(SearchVipMemberActivity::class.java, Intent(app, SearchVipMemberActivity::class.java))
        search.type(R.id.etInputQuery, "张")
        search.tap(R.id.btnQuery)
        val rows = search.findViewById<RecyclerView>(R.id.vipMemberRv)
        waitFor("the members") { rows.adapter!!.itemCount == 1 }
        assertEquals(listOf("张甲"), rows.texts(R.id.tvName))
        // Both sides are turned into maps, so the check ignores key order. The keyword is the
        // typed text, and the first request asks for page 1 of 10.
        assertEquals("""{"keyword":"张","pageSize":10,"page":1}""".let { JSONObject(it).toMap() },
            JSONObject(requests("customer/multiFuzzyQuery").single().json!!).toMap())

        search.tap(R.id.btnInviteVip)
        // Inviting before a member is picked starts no screen.
        assertEquals(null, shadowOf(search).nextStartedActivity)
        tap(rows.row(0))
        search.tap(R.id.btnInviteVip)
        val invitation = start(TemplateActivity::class.java, shadowOf(search).nextStartedActivity)
        // The invitation shows the member's real name and "会员ID：" followed by the customerCode.
        assertEquals(listOf("张甲", "会员ID：C3"), listOf(R.id.tvMemberName, R.id.tvMemberCardId)
            .map { invitation.findViewById<TextView>(it).text.toString() })

        // The title bar's right text opens the invite history.
        tap(search.findViewById<TitleBar>(R.id.titleBar).rightTextView())
        val history = start(InviteHistoryActivity::class.java, shadowOf(search).nextStartedActivity)
        waitFor("both states") { requests("intention/doctor/sharePageList").size == 2 }
        assertEquals(setOf(0, 1), requests("intention/doctor/sharePageList").map { JSONObject(it.json!!).getInt("state") }.toSet())
        val shown = history.supportFragmentManager.fragments.first().requireView().findViewById<RecyclerView>(R.id.inviteRv)
        // Only the first fragment's list is checked; it shows the one record.
        waitFor("the history shown") { shown.adapter?.itemCount == 1 && shown.findViewHolderForAdapterPosition(0) != null }
        assertEquals(listOf("邀请张甲"), shown.texts(R.id.tvContent))
    }

    @Test
    fun inviteAMember_aFailedNextPageOfMembersIsAskedForAgain() {
        val member = { i: Int -> mapOf("customerId" to i, "customerCode" to "C$i", "customerName" to "甲$i", "customerRealName" to "张$i") }
        // Ten records fill a page of size 10, which is what lets the adapter ask for a next page.
        serve(mapOf("POST /new/api/customer/multiFuzzyQuery" to mapOf("records" to (1..10).map(member))))
        val search = start(SearchVipMemberActivity::class.java, Intent(app, SearchVipMemberActivity::class.java))
        search.type(R.id.etInputQuery, "张")
        search.tap(R.id.btnQuery)
        val more = (search.findViewById<RecyclerView>(R.id.vipMemberRv).adapter as BaseQuickAdapter<*, *>).loadMoreModule
        waitFor("the first page") { search.findViewById<RecyclerView>(R.id.vipMemberRv).adapter!!.itemCount >= 10 }
        // the next page fails
        answer("POST /new/api/customer/multiFuzzyQuery", mapOf("\$status" to 500, "\$body" to "busy"))
        // Triggers the load-more module directly, as a scroll to the end would.
        more.loadMoreToLoading()
        // The failed page leaves the footer in Fail instead of ending the list.
        waitFor("the failed page") { requests("customer/multiFuzzyQuery").size == 2 && more.loadMoreStatus == LoadMoreStatus.Fail }
        answer("POST /new/api/customer/multiFuzzyQuery", mapOf("records" to listOf(member(11))))
        more.loadMoreToLoading() // a tap on the failed footer
        waitFor("the page again") { requests("customer/multiFuzzyQuery").size == 3 }
        // The retry asks for page 2 again: a failed page does not move the page number on to 3.
        assertEquals(listOf(1, 2, 2), requests("customer/multiFuzzyQuery").map { JSONObject(it.json!!).getInt("page") })
    }

    @Test
    fun lookUp_aConsultantByTheGivenText_thenAMemberAfterSwitchingTheType() {
        serve(mapOf("POST /new/api/doctor/search" to mapOf("records" to listOf(mapOf("adviserTypeId" to "1", "doctorName" to "王医生",
            "hospitalName" to "一院", "department" to "心内科"))),
            "POST /new/api/customer/multiFuzzyQuery" to mapOf("records" to listOf(mapOf("customerRealName" to "王甲", "customerCode" to "C3",
                "telNumber" to "13800000000")))))
        // The searchParams extra fills the query, and the search runs on start without a tap.
        val lookUp = start(SearchMemberOrDoctorActivity::class.java, Intent(app, SearchMemberOrDoctorActivity::class.java)
            .putExtra("searchParams", "王"))
        val rows = lookUp.findViewById<RecyclerView>(R.id.vipMemberRv)
        waitFor("the consultants") { rows.adapter!!.itemCount == 1 }
        assertEquals(listOf("王医生"), rows.texts(R.id.tvName))
        // The consultant search sends the given text as its keyword.
        assertEquals("王", JSONObject(requests("doctor/search").single().json!!).getString("keyword"))

        lookUp.tap(R.id.btnChange)
        // The type dialog's member button switches the screen to member search, which reruns the
        // query with the same text.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnMember))
        waitFor("the members") { requests("customer/multiFuzzyQuery").isNotEmpty() && rows.texts(R.id.tvName) == listOf("王甲") }
        // The title changes with the search type.
        assertEquals("用户信息查询", lookUp.findViewById<TitleBar>(R.id.titleBar).title.toString())

        // started without a text, it waits for one
        val empty = start(SearchMemberOrDoctorActivity::class.java, Intent(app, SearchMemberOrDoctorActivity::class.java))
        assertEquals("", empty.findViewById<EditText>(R.id.etInputQuery).text.toString())
        // With an empty query the search button sends nothing, so doctor/search still has only the
        // first screen's request.
        empty.tap(R.id.btnQuery)
        assertEquals(1, requests("doctor/search").size)
    }

    /**
     * Keeps each value as JSONObject returns it. Numbers parsed from both JSON strings come out as
     * the same types, so the maps compare equal.
     */
    private fun JSONObject.toMap() = keys().asSequence().associateWith { get(it) }
}
