/*
 * Exercises the demand (work order) screens against served JSON: the tabbed list, the quick
 * filter, the detail with its matter rows and menus, and a matter's edit form. Each `host` call
 * builds a real activity and records its controller in `screens`, so `@After` destroys every one.
 * `tap` and `tapInPopup` click and then drain the main looper, so the next line sees the dialog or
 * activity that the click produced. Most checks read the served routes' recorded requests,
 * especially the JSON bodies of note posts, through `requests` and `notes`. Some cases replace a
 * route with `answer` to force failures or empty pages.
 */
package com.garvefen.healthdoctor.workOrder

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.garvefen.common.androidktx.widget.TitleBar
import com.garvefen.common.base.FragContainerActivity
import com.garvefen.common.base.FragmentCommonActivity
import com.garvefen.common.network.Status
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.taskBoard.fragment.TaskAnnexFragment
import com.garvefen.healthdoctor.workOrder.fragment.*
import com.garvefen.standin.StandInTest
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import org.json.JSONArray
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
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Demands: WorkOrderFragment opened on a tab as the workbench chips open it, the detail as a row opens it;
 *  a matter's edit picks its demand member. */
@RunWith(RobolectricTestRunner::class)
class WorkOrderJobsTest : StandInTest() {
    /**
     * These creator fields are merged into every served record; for example, `createByUserName`
     * plus `noteExplain` renders as "王医生暂停了事项".
     */
    private val who = mapOf("createBy" to 9, "createByUserName" to "王医生", "createTime" to "12-01", "remark" to "")
    /**
     * Demand 5 has `passTotal` 1 of `validTotal` 2, which the detail header shows as "事项拆解（1/2）";
     * `role` 1 is what `matterRow` waits for.
     */
    private val order = who + mapOf("canComplete" to 0, "doctorId" to 9, "doctorName" to "王医生", "matterSate" to 1, "role" to 1,
        "state" to 1, "stateName" to "进行中", "matterStatistics" to mapOf("passTotal" to 1, "validTotal" to 2), "workOrderCode" to "W5",
        "workOrderId" to 5, "workOrderName" to "术后随访")
    private val note = who + mapOf("noteExplain" to "暂停了事项", "noteLink" to "")
    /**
     * Matter 11 belongs to demand 5 and carries one note and one material.
     */
    private val matter = who + mapOf("matterId" to 11, "matterName" to "血压监测", "matterNoteList" to listOf(note), "state" to 100,
        "materials" to listOf(mapOf("fileName" to "a.pdf", "fileUrl" to "http://127.0.0.1:1/a.pdf")))

    /**
     * Keys are written as "METHOD path"; `mapKeys` puts the prefix after the space, so "GET
     * workOrder/5" becomes "GET /new/api/workOrder/5". Each key holds a single space.
     */
    private fun serveDemands() = serve(mapOf("GET workOrder/statistics" to mapOf("total" to 1),
        "POST workOrder/pageList" to mapOf("records" to listOf(order), "total" to 1), "GET workOrder/5" to order,
        "DELETE workOrder/5" to "", "POST matter/workOrder/pageList" to mapOf("records" to listOf(matter)),
        "GET matterTaskNote/matterNoteList/11" to listOf(note), "POST matterTaskNote/addOrUpdate" to "",
        "GET matter/11" to matter + mapOf("remark" to "每日一次", "matterCode" to "M11", "stateName" to "", "taskList" to listOf<Any>(),
            "taskStatistics" to mapOf("completeTotal" to 0, "summary" to "", "takeUpTime" to 0, "total" to 0)),
        "POST customer/fuzzyQuery" to mapOf("records" to listOf(mapOf("customerId" to 3, "customerName" to "甲", "locationId" to 330100,
            "locationName" to "杭州市")))
    ).mapKeys { it.key.replace(" ", " /new/api/") })

    /**
     * Every controller built by `host` or from a started intent is added here, so none outlive
     * their test.
     */
    private val screens = mutableListOf<ActivityController<*>>()

    // open details would hear later tests' "MatterConfirm" posts
    @After
    fun closeScreens() = screens.forEach { it.pause().stop().destroy() }

    /**
     * The vararg pairs become the fragment's arguments through `bundleOf`, for example
     * `"workOrderId" to 5`.
     */
    private fun host(cls: Class<out Fragment>, vararg args: Pair<String, Int>) = Robolectric.buildActivity(FragmentCommonActivity::class.java,
        QMUIFragmentActivity.intentOf(RuntimeEnvironment.getApplication(), FragmentCommonActivity::class.java, cls, bundleOf(*args))).also { screens += it }.setup().get()
    /**
     * Only fragments added directly to this activity's manager are seen; child fragments are not.
     */
    private inline fun <reified T> FragmentCommonActivity.shown() = supportFragmentManager.fragments.filterIsInstance<T>()

    /**
     * Idling after the click runs posted work, such as showing a dialog or starting an activity,
     * before the caller inspects it.
     */
    private fun tap(view: View) = view.performClick().also { shadowOf(Looper.getMainLooper()).idle() }

    private fun tapInPopup(text: String) {
        var row = ShadowDialog.getLatestDialog().window!!.decorView.withText(text)!!
        while (!row.hasOnClickListeners()) row = row.parent as View
        tap(row)
    }

    /**
     * Paths must match exactly after the `/new/api/` prefix, so query strings or other prefixes
     * would not be counted.
     */
    private fun requests(method: String, path: String) = standIn.requests.filter { it.method == method && it.path == "/new/api/$path" }
    /**
     * Bodies are kept in request order, so `notes()[1]` is the second note posted.
     */
    private fun notes() = requests("POST", "matterTaskNote/addOrUpdate").map { it.json }

    /** WorkOrderFragment on tab [position], once the four demand tabs show their row; gives each type's list. */
    private fun openDemands(position: Int): Pair<FragmentCommonActivity, (Int) -> RecyclerView> {
        val host = host(WorkOrderFragment::class.java, "position" to position)
        val screen = host.shown<WorkOrderFragment>().single()
        // The list is looked up on every call because the tab fragments are created after the
        // screen opens. `first` and `requireView` throw if the tab or its view is missing.
        val rows = { type: Int -> screen.listWorkOrderFragmentData.first { it.javaClass == WorkOrderListFragment::class.java && it.type == type }
            .requireView().findViewById<RecyclerView>(R.id.workOrdersRv) }
        // The size check comes first, so `rows` is only called once all five fragments exist; tabs
        // 1 to 4 must each show the single served demand.
        waitFor("the tabs and their rows") { screen.listWorkOrderFragmentData.size == 5 && (1..4).all { rows(it).childCount == 1 } }
        return host to rows
    }

    @Test
    fun demandTabs_openOnTheChipsTab_rowOpensDetail_draftIsPublishedOrDeletedAfterConfirm() {
        serveDemands()
        val (host, rows) = openDemands(4)
        // Opening with `position` 4 must select the fifth page.
        assertEquals(4, host.findViewById<ViewPager>(R.id.mViewPager).currentItem)

        tap(rows(2).getChildAt(0))
        // The row tap only records an intent, so the detail is built from it here to check that it
        // carries id 5.
        val detail = Robolectric.buildActivity(FragmentCommonActivity::class.java, shadowOf(host).nextStartedActivity).also { screens += it }.setup().get()
        assertEquals(5, detail.shown<WorkOrderDetailFragment>().single().workOrderId)

        // A snapshot of the count lets the wait below detect a refetch of the counts after
        // publishing.
        val counts = requests("GET", "workOrder/statistics").size
        tap(rows(4).getChildAt(0).findViewById(R.id.tvWaitTaskAction))
        tapInPopup("发布需求")
        tapInPopup("确认")
        waitFor("the publish note and the new counts") { notes().isNotEmpty() && requests("GET", "workOrder/statistics").size > counts }
        // The publish note refers to the demand's id 5, with `matterType` 2 and `noteType` 1.
        assertEquals("""{"matterId":5,"matterType":2,"noteType":1}""", notes().single())

        tap(rows(4).getChildAt(0).findViewById(R.id.tvWaitTaskAction))
        tapInPopup("删除需求")
        tapInPopup("确认")
        waitFor("the delete") { requests("DELETE", "workOrder/5").isNotEmpty() }
    }

    @Test
    fun quickFilter_sendsTheState_andShowsTheCountOnItsOwnTab() {
        serveDemands()
        val (host, _) = openDemands(1)
        val label = host.findViewById<TextView>(R.id.tvQuickSelect)
        tap(host.findViewById(R.id.llQuickSelect))
        val filter = ShadowDialog.getLatestDialog()
        tap(filter.findViewById(R.id.tvTaskState))
        tapInPopup("完成")
        tap(filter.findViewById(R.id.btnConfirm))
        // The parenthesised count comes from the statistics route's `total` of 1.
        waitFor("the filtered count") { label.text.toString() == "快速筛选（1）" }
        val query = JSONObject(requests("POST", "workOrder/pageList").last().json!!)
        // `queryType` 1 matches the tab at position 1; the option "完成" is expected to send `state`
        // 2.
        assertEquals(1 to 2, query.getInt("queryType") to query.getInt("state"))
    }

    /** The detail of demand 5 as a row opens it; [matterRow] waits until the matter is drawn for the loaded role. */
    private fun openDetail() = host(WorkOrderDetailFragment::class.java, "workOrderId" to 5).let { it to it.shown<WorkOrderDetailFragment>().single() }
    private fun matterRow(detail: WorkOrderDetailFragment): View {
        // Waiting on the role as well as the row keeps the actions from being read before the
        // detail knows the user's role.
        waitFor("the matter row") { detail.mBottomRecyclerView.childCount == 1 && detail.workOrderRole == 1 }
        return detail.mBottomRecyclerView.getChildAt(0)
    }

    @Test
    fun detail_showsMattersAndProgress_finishIsRefusedWhileMattersAreOpen_terminateIsSent() {
        serveDemands()
        val (host, detail) = openDetail()
        assertEquals("王医生暂停了事项", matterRow(detail).findViewById<TextView>(R.id.tvTaskScheduleAction).text.toString())
        // From `passTotal` 1 and `validTotal` 2 in the served demand.
        assertEquals("事项拆解（1/2）", detail.headerView.findViewById<TextView>(R.id.taskCount).text.toString())

        val menu = host.findViewById<TitleBar>(R.id.titleBar).rightImageView()
        tap(menu)
        tapInPopup("完结需求")
        // Matters are still open, so finishing only shows a notice; dismissing it must post no
        // note.
        tapInPopup("知道了")
        assertTrue(notes().isEmpty())
        Thread.sleep(510)
        tap(menu)
        tapInPopup("终止需求")
        // A second GET of demand 5 is the reload that follows the terminate note.
        waitFor("the terminate note and the reload") { notes().isNotEmpty() && requests("GET", "workOrder/5").size == 2 }
        assertEquals("""{"matterId":5,"matterType":2,"noteType":3}""", notes().single())

        tap(matterRow(detail).findViewById(R.id.btnTaskScheduleMore))
        waitFor("the progress page") { host.findViewById<RecyclerView>(R.id.scheduleRv)?.childCount == 1 }
    }

    @Test
    fun matterActions_closeGoesStraightOut_pauseAsksForAReasonFirst() {
        serveDemands()
        val (host, detail) = openDetail()
        tap(matterRow(detail).findViewById(R.id.btnTaskAction))
        // The agree option is offered only under the loaded role, as the trailing comment says.
        assertTrue(ShadowDialog.getLatestDialog().window!!.decorView.withText("同意事项") != null) // role 1, own matter
        tapInPopup("关闭事项")
        waitFor("the close note and the reload") { notes().isNotEmpty() && requests("GET", "workOrder/5").size == 2 }
        // Closing posts at once, with no form: matter 11, `matterType` 0, `noteType` 101.
        assertEquals("""{"matterId":11,"matterType":0,"noteType":101}""", notes().single())

        Thread.sleep(510)
        tap(matterRow(detail).findViewById(R.id.btnTaskAction))
        tapInPopup("暂停事项")
        val page = host.shown<MatterOperateFragment>().single().requireView()
        tap(page.findViewById(R.id.btnPush))
        // Pushing with an empty reason must post nothing, so the count stays at the single close
        // note.
        assertEquals(1, notes().size)
        page.findViewById<TextView>(R.id.etTaskContent).setText("家属出差")
        Thread.sleep(510)
        tap(page.findViewById(R.id.btnPush))
        // After the pause is posted, the operate page is expected to close, returning to the
        // detail.
        waitFor("the pause note and the way back") { notes().size == 2 && host.shown<MatterOperateFragment>().isEmpty() }
        assertEquals("""{"matterId":11,"matterType":0,"noteType":102,"noteContent":"家属出差"}""", notes()[1])
    }

    @Test
    fun anAnswerThatArrivesWhileTheMattersFilesCoverTheDetailIsShownOnReturn() {
        serveDemands()
        val (host, detail) = openDetail()
        tap(matterRow(detail).findViewById(R.id.btnTaskAction))
        var loads = 0
        // Counts successful detail loads; the refetch after agreeing must bring it to 2.
        detail.mViewModel.workOrderDetailLiveData.observe(host) { if (it.status == Status.SUCCESS) loads++ }
        // agreeing refetches the demand; its answer is held until the matter's files cover the detail
        val covered = CountDownLatch(1)
        // The served route blocks its answer for up to 5 seconds until the latch opens, which
        // keeps the refetch pending while the files page is shown.
        standIn.onRequest = { if (it.path == "/new/api/workOrder/5") covered.await(5, TimeUnit.SECONDS) }
        tapInPopup("同意事项")
        // The request is already recorded while its answer is held, so this wait ends before the
        // release.
        waitFor("the refetch") { requests("GET", "workOrder/5").size == 2 }
        tap(detail.mBottomRecyclerView.getChildAt(0).findViewById(R.id.btnTaskAnnex))
        // `single()` asserts that the files page covers the detail before the answer is let
        // through.
        host.shown<TaskAnnexFragment>().single()
        covered.countDown()
        waitFor("the refetched demand") { loads == 2 }
        host.onBackPressed()
        // After going back, the detail must show the demand's name, proving the answer that came
        // in while covered was applied.
        waitFor("the demand again") { host.findViewById<TextView>(R.id.tvMatterTit)?.text.toString() == "术后随访" }
    }

    @Test
    fun matterEdit_theDemandMemberIsPickedFromTheMembers_andIsTheServicePerson() {
        serveDemands()
        val (host, detail) = openDetail()
        tap(matterRow(detail).findViewById(R.id.btnTaskAction))
        tapInPopup("编辑事项")
        val edit = Robolectric.buildActivity(FragmentCommonActivity::class.java, shadowOf(host).nextStartedActivity).also { screens += it }.setup().get()
        waitFor("the matter") { edit.findViewById<TextView>(R.id.etTaskTit).text.toString() == "血压监测" }
        // Tapping the demand member field opens the member picker in a separate container
        // activity, fed by the fuzzy query route.
        tap(edit.findViewById(R.id.tvXqNameVal))
        val picker = Robolectric.buildActivity(FragContainerActivity::class.java, shadowOf(edit).nextStartedActivity).also { screens += it }.setup().get()
        val rows = picker.findViewById<RecyclerView>(R.id.memberRv)
        waitFor("the members") { rows.findViewHolderForAdapterPosition(0) != null }
        tap(rows.findViewHolderForAdapterPosition(0)!!.itemView)
        // The first member is customer 3, named "甲".
        assertEquals("甲", edit.findViewById<TextView>(R.id.tvXqNameVal).text.toString())
        tap(edit.findViewById(R.id.tvSameUser))
        edit.findViewById<TextView>(R.id.tvModifyDesc).text = "换需求方"
        tap(edit.findViewById(R.id.btnPush))
        waitFor("the edit note") { notes().isNotEmpty() }
        // `extend` is a JSON string holding an array; entry 1 is the matter as changed.
        val changed = JSONArray(JSONObject(notes().single()).getString("extend")).getJSONObject(1)
        // Customer 3 is the picked member, and `self` 1 follows the tap on `tvSameUser`.
        assertEquals(listOf(3, 1), listOf(changed.getInt("demandCustomerId"), changed.getInt("self")))
        val service = changed.getJSONObject("serviceCustomerInfo")
        // The service person copies the picked member, including `locationId` sent as the string
        // "330100".
        assertEquals(listOf("甲", "杭州市", "330100"), listOf("customerName", "locationName", "locationId").map { service.getString(it) })
    }

    @Test
    fun quickFilter_confirmAndResetDoNotCrashWhenTheCountsFailed() {
        serveDemands()
        // The `$status` and `$body` keys make the counts route fail with 500 and the body "busy".
        answer("GET /new/api/workOrder/statistics", mapOf("\$status" to 500, "\$body" to "busy"))
        val host = host(WorkOrderFragment::class.java, "position" to 1)
        waitFor("the failed counts") { requests("GET", "workOrder/statistics").isNotEmpty() }
        Thread.sleep(200)
        // A short real-time wait lets the failed answer arrive; idling then delivers it to the UI
        // before the filter is used.
        shadowOf(Looper.getMainLooper()).idle()
        tap(host.findViewById(R.id.llQuickSelect))
        val filter = ShadowDialog.getLatestDialog()
        tap(filter.findViewById(R.id.tvTaskState))
        tapInPopup("完成")
        tap(filter.findViewById(R.id.btnConfirm))
        Thread.sleep(510)
        tap(host.findViewById(R.id.llQuickSelect))
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnReset))
        // With the counts failed, the tab list is expected to stay empty, and confirm or reset
        // must not crash.
        assertTrue(host.shown<WorkOrderFragment>().single().listWorkOrderFragmentData.isEmpty())
    }

    @Test
    fun detail_aRefreshWithNoMattersLeftShowsNoMatters() {
        serveDemands()
        val (_, detail) = openDetail()
        tap(matterRow(detail).findViewById(R.id.btnTaskAction))
        // Swapped in before closing, so the reload after the close note returns no matters.
        answer("POST /new/api/matter/workOrder/pageList", mapOf("records" to listOf<Any>()))
        tapInPopup("关闭事项")
        waitFor("the reload") { requests("POST", "matter/workOrder/pageList").size == 2 }
        // The adapter must be emptied, not left with the closed matter.
        waitFor("no matters") { detail.mAdapter.data.isEmpty() }
    }

    @Test
    fun aFailedNextPageOfDemandsIsAskedForAgain() {
        serveDemands()
        // Ten records against a `total` of 11 means another page is expected.
        answer("POST /new/api/workOrder/pageList", mapOf("records" to (1..10).map { order + ("workOrderId" to it) }, "total" to 11))
        val screen = host(WorkOrderFragment::class.java, "position" to 1).shown<WorkOrderFragment>().single()
        // Safe calls return null until the type 1 tab and its view exist, so the wait can poll
        // without throwing.
        val list = { screen.listWorkOrderFragmentData.firstOrNull { it.javaClass == WorkOrderListFragment::class.java && it.type == 1 }
            ?.view?.findViewById<RecyclerView>(R.id.workOrdersRv)?.adapter as BaseQuickAdapter<*, *>? }
        waitFor("the first page") { list()?.data?.size == 10 }
        val more = list()!!.loadMoreModule
        answer("POST /new/api/workOrder/pageList", mapOf("\$status" to 500, "\$body" to "busy"))
        more.loadMoreToLoading()
        waitFor("the failed page") { more.loadMoreStatus == LoadMoreStatus.Fail }
        answer("POST /new/api/workOrder/pageList", mapOf("records" to listOf(order + ("workOrderId" to 11)), "total" to 11))
        more.loadMoreToLoading() // a tap on the failed footer
        waitFor("the page again") { list()!!.data.size == 11 }
        val pages = requests("POST", "workOrder/pageList").map { JSONObject(it.json!!) }.filter { it.getInt("queryType") == 1 }
        // The failed page 2 is requested again rather than skipped, giving pages 1, 2, 2 for this
        // tab's `queryType`.
        assertEquals(listOf(1, 2, 2), pages.map { it.getInt("page") })
    }
}
