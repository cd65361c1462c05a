/*
 * Drives more task board flows under Robolectric: quick filter, a new task with its owner and a
 * recording, skip, termination request, evaluation, rejection, opening matter files, and creating
 * or editing a matter. Each test checks the JSON the screen sends. Helpers follow the first test
 * class, except that every click goes through tap, which first waits 510 ms of real and looper
 * time. Pickers open as separate activities whose started intents are launched by hand.
 * pickFirstRow then taps a row and expects the picker to finish, which sends the pick back to the
 * form that opened it.
 */
package com.garvefen.healthdoctor.taskBoard

import android.Manifest
import android.os.Bundle
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.garvefen.common.act.PdfViewerActivity
import com.garvefen.common.base.FragContainerActivity
import com.garvefen.common.base.FragmentCommonActivity
import com.garvefen.common.bean.User
import com.garvefen.common.vm.AppVm
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.act.MainActivityII
import com.garvefen.healthdoctor.taskBoard.fragment.AddExtraInfoFragment
import com.garvefen.healthdoctor.taskBoard.fragment.ApplyFinishTaskFragment
import com.garvefen.healthdoctor.taskBoard.fragment.EvaluateMatterFragment
import com.garvefen.healthdoctor.taskBoard.fragment.RejectApplyFragment
import com.garvefen.healthdoctor.taskBoard.fragment.SkipTaskFragment
import com.garvefen.healthdoctor.taskBoard.fragment.TaskAnnexFragment
import com.garvefen.healthdoctor.taskBoard.fragment.TaskAssignFragment
import com.garvefen.healthdoctor.taskBoard.fragment.TaskCreateFragment
import com.garvefen.healthdoctor.taskBoard.fragment.TaskDetailFragment
import com.garvefen.standin.StandInTest
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.xpopup.core.ImageViewerPopupView
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import com.qmuiteam.qmui.widget.tab.QMUITabSegment
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration
import java.util.Calendar
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Task board: quick filter, add a task with its owner, skip, apply to terminate, evaluate, add a
 * description, reject a termination request, attachments and the demand member of a new matter, with its 同一人.
 */
@RunWith(RobolectricTestRunner::class)
class TaskBoardMoreJobsTest : StandInTest() {
    /**
     * The application context; pickers are started from it, so their intents are read from its
     * shadow.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val screens = mutableListOf<ActivityController<*>>()

    @After
    fun closeScreens() = screens.forEach { it.pause().stop().destroy() }

    private fun <T : FragmentActivity> launch(controller: ActivityController<T>): T = controller.also { screens += it }.setup().get()
    /**
     * Same hosting as the other class, but with any argument bundle, empty by default.
     */
    private fun open(fragment: Class<out Fragment>, args: Bundle = Bundle()) = launch(Robolectric.buildActivity(FragmentCommonActivity::class.java,
        QMUIFragmentActivity.intentOf(app, FragmentCommonActivity::class.java, fragment, args)))
    private fun fragments(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + fragments(it.childFragmentManager) }
    /**
     * The last resumed instance is the page on top; it is null once that page is covered or
     * popped.
     */
    private inline fun <reified T : Fragment> FragmentActivity.shown() = fragments(supportFragmentManager).filterIsInstance<T>().lastOrNull { it.isResumed }
    private fun RecyclerView.row(position: Int): View = findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * Waiting 510 ms on both the wall clock and the looper clock puts the click past a 500 ms
     * repeat window, whichever clock the guard measures; idle then runs what the click queued.
     */
    private fun tap(view: View) {
        Thread.sleep(510) // click2 drops a second tap within 500 ms
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(510))
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
    private fun View.tap(id: Int) = tap(findViewById<View>(id))

    /**
     * Climbs from the matching label to the nearest ancestor with a click listener, then clicks
     * through tap so the repeat guard is respected.
     */
    private fun tapInPopup(text: String) {
        var view = ShadowDialog.getLatestDialog().window!!.decorView.withText(text)!!
        while (!view.hasOnClickListeners()) view = view.parent as View
        tap(view)
    }

    /**
     * JSON bodies of every note post, in the order sent.
     */
    private fun notes() = standIn.requests.filter { it.path == "/new/api/matterTaskNote/addOrUpdate" }.map { it.json }
    /** The list screen that the app opened from the application context (the pickers), started. */
    private fun pickerScreen(): FragContainerActivity {
        // Drains started intents until one targets FragContainerActivity; intents before it are
        // consumed, and first throws if the queue empties without one.
        val intent = generateSequence { shadowOf(app).nextStartedActivity }.first { it.component?.className == FragContainerActivity::class.java.name }
        return launch(Robolectric.buildActivity(FragContainerActivity::class.java, intent))
    }

    /** Taps the first row of the picker's list once it is filled; the picker posts the row and closes. */
    private fun pickFirstRow(picker: FragContainerActivity) {
        // The rows fill after the picker's first query answers.
        val rows = picker.findViewById<RecyclerView>(R.id.memberRv)
        waitFor("the picker's rows") { rows.findViewHolderForAdapterPosition(0) != null }
        tap(rows.row(0))
        // isFinishing shows the tap closed the picker, which is how the chosen row returns to the
        // opener.
        assertTrue(picker.isFinishing)
    }

    /**
     * One consultant, doctorId 12 named Wang; the tests expect 12 as the picked owner or filter
     * value.
     */
    private val doctors = "POST /new/api/doctor/fuzzyQuery" to mapOf("records" to listOf(mapOf("doctorId" to 12, "doctorName" to "Wang")))

    private fun note(type: Int) = mapOf("createByUserName" to "Li", "matterId" to 11, "noteContent" to "stop it",
        "noteExplain" to " asked to stop ", "noteLink" to "why", "noteType" to type, "matterTaskNoteId" to 31, "handled" to 0)
    private fun task(id: Int, role: Int, state: Int, notes: List<Any> = emptyList()) =
        mapOf("matterTaskId" to id, "matterTaskNoteList" to notes, "role" to role, "state" to state, "commented" to 0)
    /**
     * The statistics count zero of the given tasks as complete, and files default to none.
     */
    private fun matter(vararg tasks: Any, files: List<Any> = emptyList()) = mapOf("matterId" to 7, "matterName" to "M7", "role" to 1,
        "state" to 1, "taskList" to tasks.toList(), "taskStatistics" to mapOf("completeTotal" to 0, "total" to tasks.size), "materials" to files)

    /** The matter detail of matter 7, as a workbench row opens it, once the task rows are drawn. */
    private fun openMatter(): Pair<FragmentCommonActivity, (Int) -> View> {
        // Opened with matterId 7, as a row of the workbench opens it.
        val host = open(TaskDetailFragment::class.java, Bundle().apply { putInt("matterId", 7) })
        // Row lookup by index that waits for that holder, re-resolving the detail fragment each
        // time because its views are rebuilt after a covering page.
        val row = { i: Int -> host.shown<TaskDetailFragment>()!!.mBottomRecyclerView
            .also { rv -> waitFor("the task row") { rv.findViewHolderForAdapterPosition(i) != null } }.row(i) }
        // Returns only after the detail is bound, so callers can tap header buttons at once.
        waitFor("the matter") { host.findViewById<TextView>(R.id.tvMatterTit).text.toString() == "M7" }
        return host to row
    }

    @Test
    fun quickFilter_stateDateAndConsultantNarrowTheNextMatterQuery() {
        // Statistics total 0 and empty pages; only the body of the filtered query matters here.
        serve(mapOf("GET /new/api/matter/statistics" to mapOf("total" to 0), doctors,
            "POST /new/api/matter/pageList" to mapOf("records" to emptyList<Any>(), "total" to 0)))
        val main = launch(Robolectric.buildActivity(MainActivityII::class.java))
        waitFor("the matter tabs") { main.findViewById<QMUITabSegment>(R.id.articleTabSegment).tabCount == 4 }
        tap(main.findViewById(R.id.llQuickSelect))
        // The filter dialog is kept, because later taps open nested dialogs and getLatestDialog
        // then returns those instead.
        val filter = ShadowDialog.getLatestDialog()
        tap(filter.findViewById(R.id.tvTaskState))
        // Picks 完成 in the state menu.
        tapInPopup("完成")
        tap(filter.findViewById(R.id.tvTaskCreateTime))
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnSubmit)) // the date picker starts at today
        tap(filter.findViewById(R.id.tvMatterCreateName))
        // The owner filter opens the consultant picker, where the first row is Wang.
        pickFirstRow(pickerScreen())
        assertEquals("Wang", filter.findViewById<TextView>(R.id.tvMatterCreateName).text.toString())
        // Counted before confirming so the wait sees the filtered query rather than earlier tab
        // loads.
        val before = standIn.requests.count { it.path == "/new/api/matter/pageList" }
        tap(filter.findViewById(R.id.btnConfirm))
        waitFor("the filtered query") { standIn.requests.count { it.path == "/new/api/matter/pageList" } > before }

        val query = JSONObject(standIn.requests.last { it.path == "/new/api/matter/pageList" }.json!!)
        // Midnight today in the default zone; milliseconds are not cleared, so the next assertion
        // compares whole seconds.
        val today = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0) }
        // state 2 follows the 完成 pick, createBy 12 is the picked consultant, and page 1 shows the
        // filtered query starts from the first page.
        assertEquals(listOf(2, 2, 12, 1), listOf("queryType", "state", "createBy", "page").map { query.getInt(it) })
        // Dividing both by 1000 drops the stray milliseconds, e.g. 86400123 and 86400000 both
        // become 86400.
        assertEquals(today.timeInMillis / 1000, query.getLong("createStartLongTime") / 1000)
    }

    @Test
    fun addTask_needsAnOwner_theOwnerIsPickedFromTheConsultants_andTheTaskIsSentWithItsFile() {
        // The oss routes are added so the recording can be uploaded.
        serve(oss + mapOf("GET /new/api/matter/7" to matter(), doctors, "POST /new/api/matterTask/addOrUpdate" to ""))
        val (host, _) = openMatter()
        host.window.decorView.tap(R.id.btnAddTask)
        val form = host.shown<TaskAssignFragment>()!!.requireView()
        form.findViewById<EditText>(R.id.etTaskTit).setText("量血压")
        form.findViewById<EditText>(R.id.etTaskDesc).setText("每天早晚")
        // A push without an owner is refused with a toast and posts nothing.
        form.tap(R.id.btnPush)
        assertEquals("请选择任务负责人", toast())

        form.tap(R.id.tvTaskFzName)
        // The owner is picked from the consultants; the first row is Wang, doctorId 12.
        pickFirstRow(pickerScreen())
        assertEquals("Wang", form.findViewById<TextView>(R.id.tvTaskFzName).text.toString())
        // a recording comes back as a path on "TypeUpload", as RecordAudioFragment posts it
        val voice = File(app.cacheDir, "v.m4a").apply { writeBytes(byteArrayOf(4, 2)) }
        // The current user is kept so the finally block restores it, whether the upload wait
        // passes or throws.
        val user = AppVm.user.value
        AppVm.user.value = User(customer_id = 42) // the object store files uploads under the user
        // Posting the path on TypeUpload adds the recording to the form's list and starts its
        // upload.
        LiveEventBus.get<Any>("TypeUpload").post(voice.absolutePath)
        val files = host.shown<TaskAssignFragment>()!!.listData
        try {
            // The wait expects two entries, the second being the recording; its state 2 is the
            // condition for a finished upload.
            waitFor("the upload") { files.size == 2 && files[1].state == 2 }
        } finally {
            AppVm.user.value = user
        }
        form.tap(R.id.btnPush)
        // The push sends the task and pops back to the detail.
        waitFor("the task and the way back") { standIn.requests.any { it.path.endsWith("/matterTask/addOrUpdate") } && host.shown<TaskDetailFragment>() != null }
        val sent = JSONObject(standIn.requests.single { it.path.endsWith("/matterTask/addOrUpdate") }.json!!)
        // doctorId comes from the picked owner and matterId from the opened matter.
        assertEquals(listOf(12, 7), listOf(sent.getInt("doctorId"), sent.getInt("matterId")))
        assertEquals(listOf("量血压", "每天早晚"), listOf(sent.getString("matterTaskName"), sent.getString("remark")))
        // The uploaded file's URL keeps the .m4a extension.
        assertTrue(sent.getJSONArray("materials").getJSONObject(0).getString("fileUrl").endsWith(".m4a"))
    }

    @Test
    fun consultantPicker_textTypedWhileASearchRuns_isSearchedOnceThatSearchAnswers() {
        serve(mapOf("GET /new/api/matter/7" to matter(), doctors))
        val (host, _) = openMatter()
        host.window.decorView.tap(R.id.btnAddTask)
        host.shown<TaskAssignFragment>()!!.requireView().tap(R.id.tvTaskFzName)
        val picker = pickerScreen()
        // Keywords of the consultant queries in the order sent.
        fun keywords() = standIn.requests.filter { it.path == "/new/api/doctor/fuzzyQuery" }.map { JSONObject(it.json!!).getString("keyword") }
        // The picker's first list comes from a query with an empty keyword.
        waitFor("the first list") { picker.findViewById<RecyclerView>(R.id.memberRv).findViewHolderForAdapterPosition(0) != null }
        val search = picker.findViewById<EditText>(R.id.etSearch)
        search.setText("W")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000)) // the delayed search for "W" goes out
        // Typed while the search for "W" may still be in flight.
        search.setText("Wa")
        // Each poll advances the looper so a search deferred until the earlier one answers can
        // fire.
        waitFor("the search for the newer text") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
            keywords().last() == "Wa"
        }
        // One search per distinct text: the initial empty one, "W", then "Wa", with nothing
        // repeated.
        assertEquals(listOf("", "W", "Wa"), keywords())
    }

    @Test
    fun handlerAppliesToTerminate_ownerSkipsATask_anEmptyReasonIsRefused() {
        // Task 11 (role 2, state 1) and task 12 (role 1, state 0) give different menus: 跳过任务 on
        // the second row, 申请终止 on the first.
        serve(mapOf("GET /new/api/matter/7" to matter(task(11, role = 2, state = 1), task(12, role = 1, state = 0)),
            "POST /new/api/matterTaskNote/addOrUpdate" to ""))
        val (host, row) = openMatter()
        row(1).tap(R.id.btnTaskAction)
        tapInPopup("跳过任务")
        val skip = host.shown<SkipTaskFragment>()!!.requireView()
        // An empty reason is refused with a toast and posts nothing.
        skip.tap(R.id.btnPush)
        assertEquals("提交内容不能为空", toast())
        skip.findViewById<EditText>(R.id.etTaskContent).setText("家属已做")
        skip.tap(R.id.btnPush)
        waitFor("the skip note and the way back") { notes().size == 1 && host.shown<TaskDetailFragment>() != null }
        // A skip is noteType 4 on task 12.
        assertEquals("""{"matterId":12,"matterType":1,"noteType":4,"noteContent":"家属已做"}""", notes()[0])

        row(0).tap(R.id.btnTaskAction)
        tapInPopup("申请终止")
        // The same SkipTaskFragment serves the termination request under another title.
        val apply = host.shown<SkipTaskFragment>()!!.requireView()
        assertEquals("申请终止原因", apply.findViewById<TextView>(R.id.tvTaskTitle).text.toString())
        apply.findViewById<EditText>(R.id.etTaskContent).setText("患者出院")
        apply.tap(R.id.btnPush)
        waitFor("the request note and the way back") { notes().size == 2 && host.shown<TaskDetailFragment>() != null }
        // A termination request is noteType 5 on task 11, the type that the approval tests put on
        // an open request.
        assertEquals("""{"matterId":11,"matterType":1,"noteType":5,"noteContent":"患者出院"}""", notes()[1])
    }

    @Test
    fun aDoneTaskIsEvaluatedWithAScore_andADescriptionIsAdded() {
        // A task in state 2 with role 1 offers 评价任务 and 新增描述.
        serve(mapOf("GET /new/api/matter/7" to matter(task(13, role = 1, state = 2)), "POST /new/api/matterTaskNote/addOrUpdate" to ""))
        val (host, row) = openMatter()
        row(0).tap(R.id.btnTaskAction)
        tapInPopup("评价任务")
        val evaluate = host.shown<EvaluateMatterFragment>()!!.requireView()
        evaluate.findViewById<EditText>(R.id.etTaskContent).setText("很及时")
        evaluate.tap(R.id.btnPush)
        // Content alone is not enough; the score is required as well.
        assertEquals("表现分数不能为空", toast())
        // 150 is typed, but the assertion below expects extend 100, so the sent score is capped
        // there.
        evaluate.findViewById<EditText>(R.id.etScore).setText("150")
        evaluate.tap(R.id.btnPush)
        waitFor("the evaluation and the way back") { notes().size == 1 && host.shown<TaskDetailFragment>() != null }
        // An evaluation is noteType 8, with the score carried as extend.
        assertEquals("""{"matterId":13,"matterType":1,"noteType":8,"noteContent":"很及时","extend":"100"}""", notes()[0])

        row(0).tap(R.id.btnTaskAction)
        tapInPopup("新增描述")
        val add = host.shown<AddExtraInfoFragment>()!!.requireView()
        add.findViewById<EditText>(R.id.etTaskTit).setText("已电话回访")
        add.tap(R.id.btnSubmit)
        waitFor("the description and the way back") { notes().size == 2 && host.shown<TaskDetailFragment>() != null }
        // A description is noteType 9; extend is an empty array because no files were added.
        assertEquals("""{"matterId":13,"matterType":1,"noteType":9,"noteContent":"已电话回访","extend":"[]"}""", notes()[1])
    }

    @Test
    fun theOwnerRejectsATerminationRequest_withAReason() {
        // Task 11 carries an unhandled type 5 note with id 31, so its row shows the approval link.
        serve(mapOf("GET /new/api/matter/7" to matter(task(11, role = 1, state = 1, notes = listOf(note(5)))),
            "POST /new/api/matterTaskNote/addOrUpdate" to ""))
        val (host, row) = openMatter()
        val link = row(0).findViewById<TextView>(R.id.tvTaskScheduleAction)
        (link.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).single().onClick(link) }
        // Drains the transaction started by calling the link's only span directly, so the approval
        // page is resumed.
        shadowOf(Looper.getMainLooper()).idle()
        // Refusing opens the reason page over the approval page.
        host.shown<ApplyFinishTaskFragment>()!!.requireView().tap(R.id.btnRefuse)
        val reject = host.shown<RejectApplyFragment>()!!.requireView()
        reject.tap(R.id.btnPush)
        // An empty reason is refused with a toast and posts nothing.
        assertEquals("提交内容不能为空", toast())
        reject.findViewById<EditText>(R.id.etTaskContent).setText("还需两天")
        reject.tap(R.id.btnPush)
        // Rejecting pops both the reason and the approval pages, back to the detail.
        waitFor("the rejection and the way back to the detail") { notes().size == 1 && host.shown<TaskDetailFragment>() != null }
        // A rejection is noteType 6 on task 11, with the request's id 31 as parentNoteId.
        assertEquals("""{"matterId":11,"matterType":1,"noteType":6,"noteContent":"还需两天","parentNoteId":31}""", notes()[0])
    }

    @Test
    fun matterFiles_openInTheImageViewerTheAudioPlayerAndThePdfViewer() {
        // The file URLs point at this test's own port, so the pdf download is answered by the
        // route below.
        val base = "http://127.0.0.1:$port/files"
        serve(mapOf("GET /new/api/matter/7" to matter(files = listOf("a.jpg", "b.mp3", "c.pdf")
            .map { mapOf("fileName" to it, "fileUrl" to "$base/$it") }), "GET /files/c.pdf" to mapOf("\$body" to "PDF")))
        // Both storage permissions are granted before any file is opened.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val (host, _) = openMatter()
        host.window.decorView.tap(R.id.btnMatterAnnex)
        val files = host.shown<TaskAnnexFragment>()!!.requireView().findViewById<RecyclerView>(R.id.rvAnnex)
        // Waits for the third row so all three files are bound.
        waitFor("the files") { files.findViewHolderForAdapterPosition(2) != null }

        tap(files.row(0))
        val popup = (ShadowDialog.getLatestDialog().window!!.decorView as ViewGroup)
        // Recursive search of the popup's view tree for any view that is an instance of cls.
        fun ViewGroup.has(cls: Class<*>): Boolean = (0 until childCount).any { getChildAt(it).let { v -> cls.isInstance(v) || (v is ViewGroup && v.has(cls)) } }
        assertTrue(popup.has(ImageViewerPopupView::class.java))
        ShadowDialog.getLatestDialog().dismiss()

        // ShadowMediaPlayer needs media info for a data source before the player opens it; here it
        // is a 3000 ms duration with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("$base/b.mp3"), ShadowMediaPlayer.MediaInfo(3000, 0))
        tap(files.row(1))
        // The audio dialog is recognised by its progress bar.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById<View>(R.id.audioProgressBar))
        ShadowDialog.getLatestDialog().dismiss()

        tap(files.row(2))
        var viewer: android.content.Intent? = null
        // Polls until the viewer's intent is started and keeps the first one found.
        waitFor("the pdf viewer") { shadowOf(host).nextStartedActivity?.also { viewer = it } != null }
        assertEquals(PdfViewerActivity::class.java.name, viewer!!.component!!.className)
        // The path extra names the downloaded copy, whose text is the route's body.
        assertEquals("PDF", File(viewer!!.getStringExtra("path")!!).readText())
    }

    @Test
    fun aTaskDescriptionWithoutFiles_andAMatterWithoutFiles_open() {
        // as a task note's link opens it: a description added without files carries an empty extend
        val description = open(TaskAnnexFragment::class.java, Bundle().apply {
            // A type 9 note opened with an empty extraInfo still shows its content.
            putString("extraInfo", ""); putString("noteContent", "已电话回访"); putInt("noteType", 9); putInt("matterType", 1) })
        assertEquals("已电话回访", description.findViewById<TextView>(R.id.etTaskTit).text.toString())
        // matterType 0 with an empty extraInfo opens the matter's file list, which is empty.
        val files = open(TaskAnnexFragment::class.java, Bundle().apply { putString("extraInfo", ""); putInt("matterType", 0) })
        // The empty list shows its tip instead of rows.
        assertEquals("暂无事项文件", files.shown<TaskAnnexFragment>()!!.mAdapter.emptyLayout!!
            .findViewById<TextView>(R.id.tvEmptyTip).text.toString())
    }

    @Test
    fun newMatter_theDemandMemberIsPickedFromTheMemberList_andSentWithTheMatter() {
        // One member, id 3, with phone, gender and location; these are the values checked in the
        // sent service info.
        serve(mapOf("POST /new/api/customer/fuzzyQuery" to mapOf("records" to listOf(mapOf("customerId" to 3, "customerName" to "甲",
            "telNumber" to "13800000000", "gender" to 1, "locationId" to 330100, "locationName" to "杭州市"))), "POST /new/api/matter/addOrUpdate" to ""))
        val host = open(TaskCreateFragment::class.java)
        host.findViewById<EditText>(R.id.etTaskTit).setText("随访")
        // Saving without a demand member is refused with a toast.
        tap(host.findViewById(R.id.btnSave))
        assertEquals("请选择需求方", toast())
        tap(host.findViewById(R.id.tvXqNameVal))
        // This picker is started from the activity, not the application, so its intent is read
        // from the host's shadow.
        val picker = launch(Robolectric.buildActivity(FragContainerActivity::class.java, shadowOf(host).nextStartedActivity))
        pickFirstRow(picker)
        // Only the picker's first load queried members; picking sends no further query.
        assertEquals(1, standIn.requests.count { it.path == "/new/api/customer/fuzzyQuery" })
        assertEquals("甲", host.findViewById<TextView>(R.id.tvXqNameVal).text.toString())
        tap(host.findViewById(R.id.tvSameUser)) // 同一人: the member is also the service person
        host.findViewById<TextView>(R.id.tvDesc).text = "每周一次"
        // This second save goes through because a member is now picked.
        tap(host.findViewById(R.id.btnSave))
        waitFor("the matter") { standIn.requests.any { it.path == "/new/api/matter/addOrUpdate" } }
        val sent = JSONObject(standIn.requests.single { it.path == "/new/api/matter/addOrUpdate" }.json!!)
        // demandCustomerId 3 comes from the pick, and self 1 follows the 同一人 tick.
        assertEquals(listOf(3, 0, 1), listOf(sent.getInt("demandCustomerId"), sent.getInt("state"), sent.getInt("self")))
        val service = sent.getJSONObject("serviceCustomerInfo")
        // The service info is copied from the picked member, with locationId read back as a
        // string.
        assertEquals(listOf("甲", "13800000000", "杭州市", "330100"), listOf("customerName", "telNumber", "locationName", "locationId")
            .map { service.getString(it) })
    }

    @Test
    fun editedMatter_sendsTheLoadedGender_aMemberPickedWhileSameIsTickedSendsTheirs_andUntickingClearsTheirPlace() {
        serve(mapOf("GET /new/api/matter/9" to mapOf("matterId" to 9, "matterName" to "M9", "remark" to "要做的事", "self" to 1,
            "sourceId" to 0, "demandCustomerId" to 2, "demandCustomer" to mapOf("customerName" to "乙", "gender" to 2),
            "serviceCustomerInfo" to mapOf("customerName" to "乙", "telNumber" to "13900000000", "gender" to 2, "locationId" to 310100,
                "locationName" to "上海市")),
            "POST /new/api/customer/fuzzyQuery" to mapOf("records" to listOf(mapOf("customerId" to 3, "customerName" to "甲",
                "telNumber" to "13800000000", "gender" to 1, "locationId" to 330100, "locationName" to "杭州市"))),
            "POST /new/api/matter/addOrUpdate" to mapOf("\$status" to 500, "\$body" to "busy"))) // each save is refused, so the form stays
        // Opening with matterId 9 loads that matter into the form for editing.
        val host = open(TaskCreateFragment::class.java, Bundle().apply { putInt("matterId", 9) })
        waitFor("the matter") { host.findViewById<EditText>(R.id.etTaskTit)?.text.toString() == "M9" }
        val form = host.shown<TaskCreateFragment>()!!
        // Taps save, waits for the nth save and for uploadIng to clear, then returns the service
        // info of the latest save.
        fun save(n: Int): JSONObject {
            tap(host.findViewById(R.id.btnSave))
            val saves = { standIn.requests.filter { it.path == "/new/api/matter/addOrUpdate" } }
            waitFor("save $n") { saves().size == n && !form.uploadIng }
            return JSONObject(saves().last().json!!).getJSONObject("serviceCustomerInfo")
        }
        assertEquals(2, save(1).opt("gender")) // the gender picker is left untouched

        tap(host.findViewById(R.id.tvXqNameVal)) // 同一人 is ticked: the picked member is also the service person
        pickFirstRow(launch(Robolectric.buildActivity(FragContainerActivity::class.java, shadowOf(host).nextStartedActivity)))
        // After the pick, the gender 1 and location 330100 are the picked member's.
        assertEquals(listOf(1, 330100), save(2).let { listOf(it.opt("gender"), it.opt("locationId")) })

        tap(host.findViewById(R.id.tvSameUser)) // unticked: the service person is typed by hand
        // The service name and phone are typed by hand once 同一人 is unticked.
        host.findViewById<EditText>(R.id.tvServiceNameVal).setText("丙")
        host.findViewById<EditText>(R.id.tvPhoneVal).setText("13700000000")
        val service = save(3)
        // The typed name is sent, locationName is empty, and gender and locationId are absent, so
        // the picked member's values are gone.
        assertEquals(listOf("丙", "", null, null), listOf("customerName", "locationName", "gender", "locationId").map { service.opt(it) })
    }

    @Test
    fun memberPicker_textTypedWhileASearchRuns_isSearchedWhenTheDelayEnds() {
        serve(mapOf("POST /new/api/customer/fuzzyQuery" to mapOf("records" to listOf(mapOf("customerId" to 3, "customerName" to "甲")))))
        val host = open(TaskCreateFragment::class.java)
        tap(host.findViewById(R.id.tvXqNameVal))
        val picker = launch(Robolectric.buildActivity(FragContainerActivity::class.java, shadowOf(host).nextStartedActivity))
        // Keywords of the member queries in the order sent.
        fun keywords() = standIn.requests.filter { it.path == "/new/api/customer/fuzzyQuery" }.map { JSONObject(it.json!!).getString("keyword") }
        waitFor("the first list") { picker.findViewById<RecyclerView>(R.id.memberRv).findViewHolderForAdapterPosition(0) != null }
        // the search for "甲" is answered once the newer text has been typed
        val typed = CountDownLatch(1)
        // Holds each member query until the latch opens or 5 s pass, so the search for 甲 is still
        // in flight when 甲乙 is typed.
        standIn.onRequest = { if (it.path == "/new/api/customer/fuzzyQuery") typed.await(5, TimeUnit.SECONDS) }
        val search = picker.findViewById<EditText>(R.id.etSearch)
        search.setText("甲")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        // Two queries so far: the initial empty one and 甲, which is now held.
        waitFor("the search for 甲") { keywords().size == 2 }
        search.setText("甲乙")
        // Releases the held answer, after which the newer text may be searched.
        typed.countDown()
        waitFor("the search for the newer text") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
            keywords().last() == "甲乙"
        }
        // The newer text is searched once after the held answer, and 甲 is not searched again.
        assertEquals(listOf("", "甲", "甲乙"), keywords())
    }
}
