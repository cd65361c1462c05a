/*
 * Drives the work order screens end to end under Robolectric, with every network call answered
 * from canned maps and every outgoing request recorded for inspection. Each test registers its
 * replies through serveDemands, opens a screen through host, then walks the UI with tap and type.
 * Screens started along the way are picked up with startedFrom or pickFirstRow, and the test waits
 * with waitFor until asynchronous loads have landed. It then asserts on the JSON the screens sent,
 * read back through requests and sent. Every controller that launch creates is kept in screens so
 * that closeScreens can tear it down after each test.
 */
package com.garvefen.healthdoctor.workOrder

import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.garvefen.common.base.FragContainerActivity
import com.garvefen.common.base.FragmentCommonActivity
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.workOrder.adapter.MatterListAdapter
import com.garvefen.healthdoctor.workOrder.fragment.*
import com.garvefen.standin.StandInTest
import com.google.gson.Gson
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar
import java.time.Duration

/**
 * Demands: the quick filter's date and creator, create and edit a draft in WorkOrderCreateFragment with their
 * matters edited, add a matter with its demand member to a demand, handle a pause or modify request and read a reason
 * from the note links of its matters.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp") // the three matter rows of the note links all drawn
class WorkOrderMoreJobsTest : StandInTest() {
    /**
     * The application context, used for building intents, draining activities started from the
     * application, and reading colors.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Filled only by launch; any activity a test opens is paused, stopped and destroyed in
     * closeScreens.
     */
    private val screens = mutableListOf<ActivityController<*>>()

    /**
     * Tears down in launch order, so a picker launched after its form is destroyed after that
     * form.
     */
    @After
    fun closeScreens() = screens.forEach { it.pause().stop().destroy() }

    /**
     * Shared creator fields for the demand, matters and notes. Because a later map wins on `+`,
     * order's remark "三个月" replaces this empty remark.
     */
    private val who = mapOf("createBy" to 9, "createByUserName" to "王医生", "createTime" to "12-01", "remark" to "")
    /**
     * The single demand (id 5, doctor 9, role 1, state 1) returned for the list, for GET
     * workOrder/5 and as the draft row.
     */
    private val order = who + mapOf("doctorId" to 9, "doctorName" to "王医生", "role" to 1, "state" to 1, "workOrderCode" to "W5",
        "workOrderId" to 5, "workOrderName" to "术后随访", "remark" to "三个月", "matterStatistics" to mapOf("passTotal" to 0, "validTotal" to 1))
    /**
     * A matter owned by demand member 3, carrying any given notes in matterNoteList; state is 100
     * and self is 0.
     */
    private fun matter(id: Int, vararg notes: Map<String, Any?>) = who + mapOf("matterId" to id, "matterName" to "事项$id",
        "matterNoteList" to notes.toList(), "state" to 100, "self" to 0, "demandCustomerId" to 3)
    /**
     * A note on a matter, whose matterTaskNoteId is 30 + matterId: matter 11 gives 41 and matter
     * 12 gives 42, which the agreed requests must echo as parentNoteId.
     */
    private fun note(matterId: Int, type: Int, content: String, extend: String? = null) = who + mapOf("noteExplain" to "提交了",
        "noteLink" to "查看", "noteType" to type, "noteContent" to content, "extend" to extend, "matterId" to matterId,
        "matterTaskNoteId" to 30 + matterId, "handled" to 0)

    /**
     * The keys are written as "METHOD path" and rewritten by mapKeys, so "GET workOrder/5" becomes
     * "GET /new/api/workOrder/5". The extra pairs, already in full form, are added last, so an
     * extra with the same key replaces the default reply.
     */
    private fun serveDemands(vararg extra: Pair<String, Any?>) = serve(mapOf("GET workOrder/statistics" to mapOf("total" to 1),
        "POST workOrder/pageList" to mapOf("records" to listOf(order), "total" to 1), "GET workOrder/5" to order,
        "POST matter/workOrder/pageList" to mapOf("records" to listOf(matter(11))), "POST workOrder/addOrUpdate" to "",
        "POST matterTaskNote/addOrUpdate" to "", "POST matter/workOrder/addOrUpdate" to "",
        "POST doctor/fuzzyQuery" to mapOf("records" to listOf(mapOf("doctorId" to 12, "doctorName" to "Wang"))),
        "POST customer/fuzzyQuery" to mapOf("records" to listOf(mapOf("customerId" to 3, "customerName" to "甲", "gender" to 1,
            "locationId" to 330100, "locationName" to "杭州市")))
    ).mapKeys { it.key.replace(" ", " /new/api/") } + extra)

    /**
     * The controller is added to screens before setup runs, so closeScreens also reaches an
     * activity whose setup has already begun.
     */
    private fun <T : FragmentActivity> launch(controller: ActivityController<T>): T = controller.also { screens += it }.setup().get()
    /**
     * Opens the given fragment class inside FragmentCommonActivity, passing the pairs as its
     * arguments bundle.
     */
    private fun host(cls: Class<out Fragment>, vararg args: Pair<String, Int>) = launch(Robolectric.buildActivity(FragmentCommonActivity::class.java,
        QMUIFragmentActivity.intentOf(app, FragmentCommonActivity::class.java, cls, bundleOf(*args))))
    /**
     * Takes the next intent that activity started and runs it as a FragmentCommonActivity. This
     * needs the previous tap to have started exactly the screen the test expects next.
     */
    private fun startedFrom(activity: FragmentActivity) = launch(Robolectric.buildActivity(FragmentCommonActivity::class.java, shadowOf(activity).nextStartedActivity))
    /**
     * Returns the last resumed fragment of type T among the top-level fragments, or null when none
     * is resumed, which is how tests notice a screen closing back to the detail.
     */
    private inline fun <reified T> FragmentActivity.shown() = supportFragmentManager.fragments.filterIsInstance<T>().lastOrNull { (it as Fragment).isResumed }

    /**
     * Waits out the debounce in both wall time and looper time before clicking, then idles the
     * main looper so that click handlers and posted work finish.
     */
    private fun tap(view: View) {
        Thread.sleep(510) // click2 drops a second tap within 500 ms
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(510))
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
    private fun FragmentActivity.tap(id: Int) = tap(findViewById<View>(id))
    /**
     * Sets the text directly; no key events are sent.
     */
    private fun FragmentActivity.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)
    /**
     * The recorded requests whose path is the given one under /new/api/.
     */
    private fun requests(path: String) = standIn.requests.filter { it.path == "/new/api/$path" }
    /**
     * single fails when the path was requested zero times or more than once, so a test that calls
     * sent also checks the count.
     */
    private fun sent(path: String) = JSONObject(requests(path).single().json!!)

    /** The consultant or member list that an owner or demand member row opens; its first row is picked. */
    private fun pickFirstRow() {
        // Drains intents started from the application until it finds the picker. generateSequence
        // ends at the first null, so first throws if no FragContainerActivity was started.
        val intent = generateSequence { shadowOf(app).nextStartedActivity }.first { it.component?.className == FragContainerActivity::class.java.name }
        val picker = launch(Robolectric.buildActivity(FragContainerActivity::class.java, intent))
        val rows = picker.findViewById<RecyclerView>(R.id.memberRv)
        // The member list loads asynchronously, so row 0 may not be bound yet.
        waitFor("the consultants") { rows.findViewHolderForAdapterPosition(0) != null }
        tap(rows.findViewHolderForAdapterPosition(0)!!.itemView)
    }

    /** Fills WorkOrderMatterCreateFragment, which [from] opened; an empty title is refused first, the demand member is
     *  picked from the members and is the same person as the service person. */
    private fun addMatter(from: FragmentActivity) {
        // The matter form is the activity most recently started from the given screen.
        val form = startedFrom(from)
        form.tap(R.id.btnPush)
        // Pushing before any title is filled must be refused with this toast.
        assertEquals("事项标题不能为空", toast())
        form.type(R.id.etTaskTit, "血压监测")
        form.tap(R.id.tvXqNameVal)
        pickFirstRow()
        // Copies the picked demand member into the service person; the next assertion checks name
        // and city, which come from the customer fuzzyQuery reply.
        form.tap(R.id.tvSameUser)
        assertEquals(listOf("甲", "杭州市"), listOf(R.id.tvServiceNameVal, R.id.tvAddress).map { form.findViewById<TextView>(it).text.toString() })
        form.type(R.id.tvDesc, "每日一次")
        form.tap(R.id.btnPush)
        // A finishing form means the matter was accepted and handed back to the opener.
        assertTrue(form.isFinishing)
    }

    /** 编辑事项 on the demand form's only matter row: the matter form opens filled with [was], is saved as [now] and replaces it. */
    private fun editMatter(form: FragmentActivity, was: String, now: String) {
        // Only row 0 is edited, so the form must hold exactly one matter.
        val rows = form.findViewById<RecyclerView>(R.id.rvMatter)
        tap(rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById(R.id.tvWaitTaskAction))
        // The menu label itself has no listener, so the walk climbs parents until it reaches the
        // clickable row that holds the label.
        var item = ShadowDialog.getLatestDialog().window!!.decorView.withText("编辑事项")!!
        while (!item.hasOnClickListeners()) item = item.parent as View
        tap(item)
        val matter = startedFrom(form)
        assertEquals(was, matter.findViewById<EditText>(R.id.etTaskTit).text.toString())
        matter.type(R.id.etTaskTit, now)
        matter.tap(R.id.btnPush)
        assertTrue(matter.isFinishing)
        // A single row with the new name shows the edit replaced the matter instead of appending a
        // second one.
        assertEquals(listOf(now), (rows.adapter as MatterListAdapter).data.map { it.matterName })
    }

    @Test
    fun newDemand_needsATitle_getsAnOwnerAndAMatter_andIsPublished() {
        serveDemands()
        // Tab position 1 opens the demand list with its add button.
        val demands = host(WorkOrderFragment::class.java, "position" to 1)
        demands.tap(R.id.quickWorkOrderAdd)
        val form = startedFrom(demands)
        form.tap(R.id.btnPush)
        assertEquals("需求标题不能为空", toast())
        form.type(R.id.etTaskTit, "术后随访")
        form.tap(R.id.tvFzNameVal)
        pickFirstRow()
        // "Wang", doctor 12, is the first row of the doctor fuzzyQuery reply.
        assertEquals("Wang", form.findViewById<TextView>(R.id.tvFzNameVal).text.toString())
        form.tap(R.id.btnAddTask)
        addMatter(form)
        editMatter(form, "血压监测", "血压复查")
        form.type(R.id.tvDesc, "三个月")
        form.tap(R.id.btnPush)
        // Both the request and the form closing must happen before the body is read.
        waitFor("the demand and the way back") { requests("workOrder/addOrUpdate").isNotEmpty() && form.isFinishing }
        val demand = sent("workOrder/addOrUpdate")
        assertEquals(listOf("术后随访", "三个月"), listOf(demand.getString("workOrderName"), demand.getString("remark")))
        // Doctor 12 comes from the picked owner; the published demand is sent with state 1.
        assertEquals(listOf(12, 1), listOf(demand.getInt("doctorId"), demand.getInt("state")))
        val matter = demand.getJSONArray("matterList").getJSONObject(0)
        // demandCustomerId is read with getString, so the numeric 3 from the customer reply
        // compares as "3".
        assertEquals(listOf("血压复查", "每日一次", "甲", "3"), listOf(matter.getString("matterName"), matter.getString("remark"),
            matter.getJSONObject("serviceCustomerInfo").getString("customerName"), matter.getString("demandCustomerId")))
        assertEquals(listOf("杭州市", "330100"), listOf("locationName", "locationId").map { matter.getJSONObject("serviceCustomerInfo").getString(it) })
    }

    @Test
    fun aDraftRowOpensTheFormFilled_andIsSavedUnderItsId() {
        // The draft's matter additionally carries a remark and a file, so the form loads a matter
        // with materials.
        serveDemands("POST /new/api/matter/workOrder/pageList" to mapOf("records" to listOf(matter(11) + mapOf("remark" to "每日一次",
            "materials" to listOf(mapOf("fileName" to "r.pdf", "fileUrl" to "http://127.0.0.1/r.pdf"))))))
        // Tab position 4 is expected to show the draft list.
        val demands = host(WorkOrderFragment::class.java, "position" to 4)
        val screen = demands.shown<WorkOrderFragment>()!!
        // Re-evaluated on every call because the tab's view may not exist yet. The class is
        // compared exactly, so subclasses of WorkOrderListFragment are skipped.
        val drafts = { screen.listWorkOrderFragmentData.firstOrNull { it.javaClass == WorkOrderListFragment::class.java && it.type == 4 }
            ?.view?.findViewById<RecyclerView>(R.id.workOrdersRv) }
        waitFor("the draft row") { drafts()?.findViewHolderForAdapterPosition(0) != null }
        tap(drafts()!!.findViewHolderForAdapterPosition(0)!!.itemView)
        val form = startedFrom(demands)
        // Both the demand and its matter list load asynchronously, so the test waits for the title
        // and one matter row together.
        waitFor("the draft and its matter") { form.findViewById<EditText>(R.id.etTaskTit).text.toString() == "术后随访" &&
            form.findViewById<RecyclerView>(R.id.rvMatter).adapter!!.itemCount == 1 }
        assertEquals("王医生", form.findViewById<TextView>(R.id.tvFzNameVal).text.toString())
        editMatter(form, "事项11", "事项十一")
        // Saving a draft instead of pushing it.
        form.tap(R.id.btnSave)
        waitFor("the save") { requests("workOrder/addOrUpdate").isNotEmpty() }
        val demand = sent("workOrder/addOrUpdate")
        // The draft keeps id 5 and owner 9 from the loaded demand; state 0 distinguishes a save
        // from the publish in the first test, which sends 1.
        assertEquals(listOf(5, 9, 0), listOf(demand.getInt("workOrderId"), demand.getInt("doctorId"), demand.getInt("state")))
        val matters = demand.getJSONArray("matterList")
        // The edited matter keeps its id 11, so it is an update and not a new matter.
        assertEquals(listOf(1, 11), listOf(matters.length(), matters.getJSONObject(0).getInt("matterId")))
        assertEquals("事项十一", matters.getJSONObject(0).getString("matterName"))
    }

    @Test
    fun aMatterIsAddedToAnOpenDemand() {
        serveDemands()
        val detail = host(WorkOrderDetailFragment::class.java, "workOrderId" to 5)
        val screen = detail.shown<WorkOrderDetailFragment>()!!
        // Role 1 and one child row mean the demand and its single matter, matter(11), have both
        // loaded.
        waitFor("the demand") { screen.workOrderRole == 1 && screen.mBottomRecyclerView.childCount == 1 }
        tap(screen.headerView.findViewById(R.id.btnAddTask))
        addMatter(detail)
        // A second GET workOrder/5 shows the detail reloaded after the matter was added.
        waitFor("the matter and the reload") { requests("matter/workOrder/addOrUpdate").isNotEmpty() && requests("workOrder/5").size >= 2 }
        val sent = sent("matter/workOrder/addOrUpdate")
        // sourceId is the demand id 5 and executeId is its doctor 9; self is 1 here, although
        // listed matters have self 0.
        assertEquals(listOf(5, 9, 1, 3), listOf(sent.getInt("sourceId"), sent.getInt("executeId"), sent.getInt("self"), sent.getInt("demandCustomerId")))
        assertEquals(listOf("血压监测", "每日一次"), listOf(sent.getString("matterName"), sent.getString("remark")))
        val service = sent.getJSONObject("serviceCustomerInfo")
        assertEquals(listOf("甲", "杭州市", "330100"), listOf("customerName", "locationName", "locationId").map { service.getString(it) })
    }

    @Test
    fun noteLinks_aPauseRequestIsAgreed_aModifyRequestShowsTheChange_aPauseReasonIsRead() {
        val before = mapOf("matterName" to "血压监测", "remark" to "每日一次")
        // The extend value is a JSON array of the matter before and after; only matterName
        // differs, changing "血压监测" to "血糖监测".
        val changed = Gson().toJson(listOf(before, before + ("matterName" to "血糖监测")))
        // One matter per note link: matter 11 holds a type 104 note, matter 12 a type 109 note
        // with the change list, and matter 13 a type 102 note.
        serveDemands("POST /new/api/matter/workOrder/pageList" to mapOf("records" to listOf(matter(11, note(11, 104, "家属出差")),
            matter(12, note(12, 109, "改查血糖", changed)), matter(13, note(13, 102, "住院中")))))
        val detail = host(WorkOrderDetailFragment::class.java, "workOrderId" to 5)
        val screen = detail.shown<WorkOrderDetailFragment>()!!
        fun openLink(row: Int) {
            // Waits for row 2, so that all three rows are bound before any link is opened.
            waitFor("the matter rows") { screen.workOrderRole == 1 && screen.mBottomRecyclerView.findViewHolderForAdapterPosition(2) != null }
            // The link text is expected to hold exactly one ClickableSpan, and its onClick is
            // called directly instead of touching the text.
            val link = screen.mBottomRecyclerView.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<TextView>(R.id.tvTaskScheduleAction)
            (link.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).single().onClick(link) }
            shadowOf(Looper.getMainLooper()).idle()
        }

        openLink(0)
        // A type 104 note opens HandlerMatterApplyFragment showing the note content.
        val apply = detail.shown<HandlerMatterApplyFragment>()!!.requireView()
        assertEquals("家属出差", apply.findViewById<TextView>(R.id.etTaskContent).text.toString())
        tap(apply.findViewById(R.id.btnAgree))
        waitFor("the agreement and the way back") { requests("matterTaskNote/addOrUpdate").size == 1 && detail.shown<WorkOrderDetailFragment>() != null }
        // Agreeing sends noteType 106 with parentNoteId 41, the id of matter 11's note.
        assertEquals("""{"matterId":11,"matterType":0,"noteType":106,"parentNoteId":41}""", requests("matterTaskNote/addOrUpdate")[0].json)

        openLink(1)
        val modify = detail.shown<HandlerMatterModifyFragment>()!!
        // The result view lives in a child fragment of the modify screen and is looked up again on
        // each call.
        val result = { modify.childFragmentManager.fragments.filterIsInstance<MatterModifyResultFragment>().single().requireView() }
        waitFor("the changed matter") { result().findViewById<EditText>(R.id.etTaskTit).text.toString() == "血糖监测" }
        // The changed title is drawn in color_1c71ae, while the unchanged description stays in
        // another color.
        assertEquals(app.getColor(R.color.color_1c71ae), result().findViewById<EditText>(R.id.etTaskTit).currentTextColor)
        assertTrue(result().findViewById<TextView>(R.id.tvDesc).currentTextColor != app.getColor(R.color.color_1c71ae))
        tap(modify.requireView().findViewById(R.id.btnAgree))
        waitFor("the agreement and the way back") { requests("matterTaskNote/addOrUpdate").size == 2 && detail.shown<WorkOrderDetailFragment>() != null }
        // Agreeing to the modify request sends noteType 110 with parentNoteId 42, the id of matter
        // 12's note.
        assertEquals("""{"matterId":12,"matterType":0,"noteType":110,"parentNoteId":42}""", requests("matterTaskNote/addOrUpdate")[1].json)

        openLink(2)
        // A type 102 note opens MatterNoteDetailFragment, headed "暂停原因" and showing the note
        // content.
        val reason = detail.shown<MatterNoteDetailFragment>()!!.requireView()
        assertEquals(listOf("暂停原因", "住院中"), listOf(R.id.tvTaskTit, R.id.etTaskTit).map { reason.findViewById<TextView>(it).text.toString() })
    }

    @Test
    fun aPauseRequestIsRefusedWithAReason_andTheWayLeadsBackToTheDetail() {
        // A single matter carrying a type 104 note, the same as the first link in the note link
        // test.
        serveDemands("POST /new/api/matter/workOrder/pageList" to mapOf("records" to listOf(matter(11, note(11, 104, "家属出差")))))
        val detail = host(WorkOrderDetailFragment::class.java, "workOrderId" to 5)
        val screen = detail.shown<WorkOrderDetailFragment>()!!
        waitFor("the matter row") { screen.workOrderRole == 1 && screen.mBottomRecyclerView.findViewHolderForAdapterPosition(0) != null }
        val link = screen.mBottomRecyclerView.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tvTaskScheduleAction)
        (link.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).single().onClick(link) }
        shadowOf(Looper.getMainLooper()).idle()

        // Refusing leads first to a reason form instead of sending anything.
        tap(detail.shown<HandlerMatterApplyFragment>()!!.requireView().findViewById(R.id.btnRefuse))
        val reason = detail.shown<MatterOperateFragment>()!!.requireView()
        reason.findViewById<TextView>(R.id.etTaskContent).setText("人手不足")
        tap(reason.findViewById(R.id.btnPush))
        // The detail must be resumed again after the refusal is sent.
        waitFor("the refusal and the way back to the detail") { requests("matterTaskNote/addOrUpdate").size == 1 && detail.shown<WorkOrderDetailFragment>() != null }
        // A refusal is sent as noteType 105.
        assertEquals(105, sent("matterTaskNote/addOrUpdate").getInt("noteType"))
    }

    @Test
    fun quickFilter_theReleaseDateAndTheCreatorNarrowTheNextDemandQuery() {
        serveDemands()
        val demands = host(WorkOrderFragment::class.java, "position" to 1)
        // Five tabs must exist before the filter dialog is opened.
        waitFor("the tabs") { demands.shown<WorkOrderFragment>()!!.listWorkOrderFragmentData.size == 5 }
        demands.tap(R.id.llQuickSelect)
        // The filter dialog is kept, because the date picker shown next becomes the latest dialog.
        val filter = ShadowDialog.getLatestDialog()
        tap(filter.findViewById(R.id.tvTaskCreateTime))
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnSubmit)) // the date picker starts at today
        tap(filter.findViewById(R.id.tvMatterCreateName))
        pickFirstRow()
        assertEquals("Wang", filter.findViewById<TextView>(R.id.tvMatterCreateName).text.toString())
        // Counts the earlier queries, so only a query sent after the confirm tap counts.
        val before = requests("workOrder/pageList").size
        tap(filter.findViewById(R.id.btnConfirm))
        waitFor("the filtered query") { requests("workOrder/pageList").size > before }

        val query = JSONObject(requests("workOrder/pageList").last().json!!)
        // MILLISECOND is left unset, so both sides are divided by 1000 to compare whole seconds
        // from midnight.
        val today = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0) }
        // createBy 12 is the first row of the doctor fuzzyQuery reply picked as creator.
        assertEquals(listOf(1, 12), listOf(query.getInt("queryType"), query.getInt("createBy")))
        assertEquals(today.timeInMillis / 1000, query.getLong("releaseStartLongTime") / 1000)
    }

    /** Matter 11 as GET matter/11 gives it: a 女 service person and a file with its type. */
    private val savedMatter = matter(11) + mapOf("remark" to "每日一次", "matterCode" to "M11", "stateName" to "", "taskList" to listOf<Any>(),
        "taskStatistics" to mapOf("completeTotal" to 0, "summary" to "", "takeUpTime" to 0, "total" to 0),
        "serviceCustomerInfo" to mapOf("customerName" to "甲", "gender" to 2, "locationId" to 330100, "locationName" to "杭州市"),
        "materials" to listOf(mapOf("fileName" to "r.pdf", "fileType" to "pdf", "fileUrl" to "http://127.0.0.1/r.pdf")))

    @Test
    fun aSavedMatterIsSentWithItsFilesAndGenderAsLoaded() {
        // Adds a reply for GET matter/11, so the matter form can load the matter with its file
        // type and gender.
        serveDemands("GET /new/api/matter/11" to savedMatter)
        val detail = host(WorkOrderDetailFragment::class.java, "workOrderId" to 5)
        // The detail is opened and loaded first, then the matter form is opened separately with
        // workOrderId 5 and matterId 11.
        waitFor("the demand") { detail.shown<WorkOrderDetailFragment>()!!.workOrderRole == 1 }
        val form = host(WorkOrderMatterCreateFragment::class.java, "workOrderId" to 5, "matterId" to 11)
        waitFor("the saved matter") { form.findViewById<EditText>(R.id.etTaskTit).text.toString() == "事项11" }
        form.tap(R.id.btnPush)
        waitFor("the matter") { requests("matter/workOrder/addOrUpdate").isNotEmpty() }
        val sent = sent("matter/workOrder/addOrUpdate")
        val file = sent.getJSONArray("materials").getJSONObject(0)
        // optString gives "" for a missing fileType, so the assertion fails if the loaded type is
        // dropped on save; gender 2 must likewise survive from the load.
        assertEquals(listOf("r.pdf", "pdf", 2), listOf(file.getString("fileName"), file.optString("fileType"),
            sent.getJSONObject("serviceCustomerInfo").opt("gender")))
    }

    @Test
    fun aModifyRequestKeepsTheTypeOfTheMattersFiles() {
        serveDemands("GET /new/api/matter/11" to savedMatter)
        val detail = host(WorkOrderDetailFragment::class.java, "workOrderId" to 5)
        val screen = detail.shown<WorkOrderDetailFragment>()!!
        waitFor("the matter row") { screen.workOrderRole == 1 && screen.mBottomRecyclerView.findViewHolderForAdapterPosition(0) != null }
        // The row's action button opens a menu dialog with the same "编辑事项" entry used in
        // editMatter.
        tap(screen.mBottomRecyclerView.findViewHolderForAdapterPosition(0)!!.itemView.findViewById(R.id.btnTaskAction))
        var item = ShadowDialog.getLatestDialog().window!!.decorView.withText("编辑事项")!!
        while (!item.hasOnClickListeners()) item = item.parent as View
        tap(item)
        val edit = startedFrom(detail)
        waitFor("the matter") { edit.findViewById<TextView>(R.id.etTaskTit).text.toString() == "事项11" }
        // tvModifyDesc takes the explanation for the change, so pushing sends a modify request as
        // a note instead of saving the matter.
        edit.type(R.id.tvModifyDesc, "改说明")
        edit.tap(R.id.btnPush)
        waitFor("the modify request") { requests("matterTaskNote/addOrUpdate").isNotEmpty() }
        // Index 1 of the extend array is the changed matter, matching the before-and-after order
        // used in the note link test.
        val changed = JSONArray(sent("matterTaskNote/addOrUpdate").getString("extend")).getJSONObject(1)
        val file = changed.getJSONArray("materials").getJSONObject(0)
        assertEquals(listOf("r.pdf", "pdf"), listOf(file.getString("fileName"), file.optString("fileType")))
    }
}
