/*
 * Drives the task board screens under Robolectric against the routes given to serve, then checks
 * the JSON bodies the screens send. Each test launches an activity through launch, which records
 * its controller so closeScreens can take every one down afterwards. Pages are found by flattening
 * the fragment tree and taking the last resumed instance of a type, and taps drain the main looper
 * so dialogs and fragment transactions are in place before the next step. Assertions read the
 * recorded requests through notes and count, and waitFor polls until answers that arrive on other
 * threads have been bound.
 */
package com.garvefen.healthdoctor.taskBoard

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
import com.garvefen.common.androidktx.widget.TitleBar
import com.garvefen.common.base.FragmentCommonActivity
import com.garvefen.common.network.Status
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.act.MainActivityII
import com.garvefen.healthdoctor.taskBoard.fragment.AddExtraInfoFragment
import com.garvefen.healthdoctor.taskBoard.fragment.ApplyFinishTaskFragment
import com.garvefen.healthdoctor.taskBoard.fragment.FinishTaskFragment
import com.garvefen.healthdoctor.taskBoard.fragment.LeaveWordFragment
import com.garvefen.healthdoctor.taskBoard.fragment.TaskAnnexFragment
import com.garvefen.healthdoctor.taskBoard.fragment.TaskDetailFragment
import com.garvefen.healthdoctor.taskBoard.fragment.TaskListFragment
import com.garvefen.healthdoctor.taskBoard.fragment.TaskScheduleFragment
import com.garvefen.standin.StandInTest
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import com.qmuiteam.qmui.widget.tab.QMUITabSegment
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The task board, through the workbench and the matter detail. Every state change is a note posted
 * to matterTaskNote/addOrUpdate.
 */
@RunWith(RobolectricTestRunner::class)
class TaskBoardJobsTest : StandInTest() {
    /**
     * Every controller launched during a test, kept so the After hook can wind each activity down;
     * without it, activities from one test would still be alive in the next.
     */
    private val screens = mutableListOf<ActivityController<*>>()

    /**
     * Runs in launch order and moves each activity through pause, stop and destroy.
     */
    @After
    fun closeScreens() = screens.forEach { it.pause().stop().destroy() }

    /**
     * The controller is recorded before setup runs, so an activity whose create, start or resume
     * throws is still closed; setup leaves the activity resumed with its views laid out.
     */
    private fun <T : FragmentActivity> launch(controller: ActivityController<T>): T = controller.also { screens += it }.setup().get()
    /**
     * Hosts fragment in FragmentCommonActivity through QMUI's intent builder with matterId as the
     * only argument, e.g. open(TaskDetailFragment::class.java, 7) shows the detail of matter 7.
     */
    private fun open(fragment: Class<out Fragment>, matterId: Int) = launch(Robolectric.buildActivity(FragmentCommonActivity::class.java,
        QMUIFragmentActivity.intentOf(RuntimeEnvironment.getApplication(), FragmentCommonActivity::class.java, fragment, Bundle().apply { putInt("matterId", matterId) })))
    /**
     * Runs the tasks already due on the main looper without advancing its clock, so delayed posts
     * stay queued.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Depth-first walk: each fragment is followed by everything nested in its child manager, so
     * pages hosted inside other fragments are found too.
     */
    private fun fragments(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + fragments(it.childFragmentManager) }
    /**
     * Taking the last resumed instance gives the page on top; it is null once that page is covered
     * or popped, and several waits rely on that.
     */
    private inline fun <reified T : Fragment> FragmentActivity.shown() = fragments(supportFragmentManager).filterIsInstance<T>().lastOrNull { it.isResumed }
    /**
     * Throws if the row is not laid out yet, which is why callers first wait for the view holder.
     */
    private fun RecyclerView.row(position: Int): View = findViewHolderForAdapterPosition(position)!!.itemView
    /**
     * The looper is drained after the click so a dialog or page opened by it can be looked up
     * immediately.
     */
    private fun View.tap(id: Int) = findViewById<View>(id).performClick().also { idle() }

    /**
     * The matching label is often a plain TextView inside a clickable row, so the loop climbs
     * parents until it reaches one that has a click listener.
     */
    private fun tapInPopup(text: String) {
        var view = ShadowDialog.getLatestDialog().window!!.decorView.withText(text)!!
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
        idle()
    }

    /**
     * Lists the labels of the latest dialog's dynamicBody in order, reading each child as a
     * TextView; the menu test compares this list against the actions expected for a role and
     * state.
     */
    private fun popupRows() = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(R.id.dynamicBody)
        .let { body -> (0 until body.childCount).map { (body.getChildAt(it) as TextView).text.toString() } }
    /**
     * JSON bodies of every note post in the order sent; tests index into it to check each state
     * change separately.
     */
    private fun notes() = standIn.requests.filter { it.path == "/new/api/matterTaskNote/addOrUpdate" }.map { it.json }
    /**
     * Counts recorded requests by method and path, e.g. to see that the statistics were fetched a
     * second time after a publish.
     */
    private fun count(method: String, path: String) = standIn.requests.count { it.method == method && it.path == path }

    /**
     * A task note with author Li and id 31. The timeline joins createByUserName, noteExplain and
     * noteLink, so " asked to stop " supplies the spaces in "Li asked to stop why". The id 31
     * comes back as parentNoteId when the request is answered.
     */
    private fun note(type: Int, handled: Int) = mapOf("createByUserName" to "Li", "matterId" to 11, "noteContent" to "stop it",
        "noteExplain" to " asked to stop ", "noteLink" to "why", "noteType" to type, "matterTaskNoteId" to 31, "handled" to handled)

    /**
     * One task row of the detail JSON; its role and state decide which entries the row's menu
     * offers.
     */
    private fun task(id: Int, role: Int, state: Int, notes: List<Any> = emptyList()) =
        mapOf("matterTaskId" to id, "matterTaskNoteList" to notes, "role" to role, "state" to state, "commented" to 0)

    /**
     * Matter 7 with completeTotal 1 of total 2, a service customer and one file; the detail header
     * renders these as "（1/2）", "(1)" and the customer name.
     */
    private fun matter(vararg tasks: Any) = mapOf("matterId" to 7, "matterName" to "M7", "role" to 1, "state" to 1, "taskList" to tasks.toList(),
        "taskStatistics" to mapOf("completeTotal" to 1, "total" to 2), "serviceCustomerInfo" to mapOf("customerName" to "Zhao"),
        "materials" to listOf(mapOf("fileName" to "a.pdf", "fileUrl" to "http://127.0.0.1:1/a.pdf")))

    @Test
    fun workbenchTabsShowCounts_aDraftIsPublishedOrDeleted() {
        // Statistics fill the tab titles. pageList answers matter 9 to every tab, and the empty
        // answers to the note post and the delete are enough for both actions to complete.
        serve(mapOf(
            "GET /new/api/matter/statistics" to mapOf("total" to 5, "waitHandleTotal" to 2, "waitReleaseTotal" to 1, "waitApproveTotal" to 0),
            "POST /new/api/matter/pageList" to mapOf("records" to listOf(matter() + ("matterId" to 9)), "total" to 1),
            "POST /new/api/matterTaskNote/addOrUpdate" to "", "DELETE /new/api/matter/9" to ""
        ))
        // MainActivityII is the workbench that holds the four matter tabs.
        val main = launch(Robolectric.buildActivity(MainActivityII::class.java))
        val tabs = main.findViewById<QMUITabSegment>(R.id.articleTabSegment)
        // The tabs are built only after the statistics answer, so the test waits for all four
        // before reading their titles.
        waitFor("the matter tabs") { tabs.tabCount == 4 }
        // Each title is its label followed by a count, in tab order waitHandleTotal, total,
        // waitReleaseTotal, waitApproveTotal: 2, 5, 1, 0.
        assertEquals(listOf("待办事项(2)", "全部事项(5)", "待发布(1)", "待审批(0)"), (0 until 4).map { tabs.getTab(it).text.toString() })

        // the drafts tab (待发布): a row's action button publishes or deletes, each after a confirm
        val list = fragments(main.supportFragmentManager).filterIsInstance<TaskListFragment>().single { it.type == 3 }
            .requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // The list fills asynchronously, and row(0) would throw before the holder exists.
        waitFor("the draft row") { list.findViewHolderForAdapterPosition(0) != null }
        list.row(0).tap(R.id.tvWaitTaskAction)
        tapInPopup("发布")
        tapInPopup("确认")
        // A publish posts the note and then refetches the statistics, so a second statistics GET
        // shows the counts were refreshed.
        waitFor("the publish note and the counts again") { notes().isNotEmpty() && count("GET", "/new/api/matter/statistics") == 2 }
        // Publishing names the matter itself (9) with matterType 0 and noteType 1, not a task.
        assertEquals("""{"matterId":9,"matterType":0,"noteType":1}""", notes().single())
        list.row(0).tap(R.id.tvWaitTaskAction)
        tapInPopup("删除")
        tapInPopup("确认")
        // Deletion uses the matter's own DELETE route rather than a note, so the note list is
        // unchanged.
        waitFor("the delete") { count("DELETE", "/new/api/matter/9") == 1 }
    }

    @Test
    fun detailShowsTheMatter_taskMenuFollowsRoleAndState_acceptAndFinishPostNotes() {
        // Task 11 is role 2 in state 0; besides note posting, the detail GET is the only route.
        serve(mapOf("GET /new/api/matter/7" to matter(task(11, role = 2, state = 0)), "POST /new/api/matterTaskNote/addOrUpdate" to ""))
        val host = open(TaskDetailFragment::class.java, 7)
        // The title is filled once the detail answer is bound; the header fields below are read
        // only after that.
        waitFor("the matter") { host.findViewById<TextView>(R.id.tvMatterTit).text.toString() == "M7" }
        // Expected header texts: the task count is completeTotal/total, and the file button shows
        // the size of materials.
        mapOf(R.id.taskCount to "事项任务（1/2）", R.id.btnMatterAnnex to "事项文件(1)", R.id.tvServiceName to "Zhao")
            .forEach { (id, text) -> assertEquals(text, host.findViewById<TextView>(id).text.toString()) }

        // the task menu follows role and state: the handler (role 2) may accept a new task
        val tasks = host.shown<TaskDetailFragment>()!!.mBottomRecyclerView
        waitFor("the task row") { tasks.findViewHolderForAdapterPosition(0) != null }
        // Opens the row's menu, whose entries depend on the task's role and state.
        tasks.row(0).tap(R.id.btnTaskAction)
        assertEquals(listOf("接受任务", "新增描述"), popupRows())
        // LiveData replays its current value to a new active observer, so the first load is
        // counted here and accepting should bring the count to 2.
        var loads = 0
        host.shown<TaskDetailFragment>()!!.mViewModel.matterDetailLiveData.observe(host) { if (it.status == Status.SUCCESS) loads++ }
        tapInPopup("接受任务")
        // Accepting both posts a note and refetches the detail; loads reaching 2 means the
        // refetched answer was delivered.
        waitFor("the accept note and the detail again") { notes().size == 1 && loads == 2 }
        // Accepting names task 11 with matterType 1, unlike the matter-level notes, which use
        // matterType 0.
        assertEquals("""{"matterId":11,"matterType":1,"noteType":1}""", notes()[0])

        // the owner finishes the matter; the summary is required
        host.findViewById<TitleBar>(R.id.titleBar).rightImageView().performClick()
        // The title bar's right icon opens the menu that holds 完结事项; idle lets that dialog appear.
        idle()
        tapInPopup("完结事项")
        val finish = host.shown<FinishTaskFragment>()!!.requireView()
        // Pushing with an empty summary posts nothing, so the note count stays at 1.
        finish.tap(R.id.btnPush)
        assertEquals(1, notes().size)
        finish.findViewById<EditText>(R.id.etTaskContent).setText("done")
        // Waits in real time so the second push is not dropped as a repeat of the first, as with
        // the 500 ms guard handled by the other test class's tap.
        Thread.sleep(500)
        finish.tap(R.id.btnPush)
        // After the post, the finish page pops back to the detail.
        waitFor("the finish note and the way back") { notes().size == 2 && host.shown<TaskDetailFragment>() != null }
        // Finishing names matter 7 with matterType 0 and noteType 2, and carries the summary as
        // noteContent.
        assertEquals("""{"matterId":7,"matterType":0,"noteType":2,"noteContent":"done"}""", notes()[1])
    }

    @Test
    fun progressTimeline_andTheOwnerApprovesATerminationRequest() {
        // The task holds an unhandled note of type 5, which makes the row show a link; the
        // timeline route returns one handled note of type 2.
        serve(mapOf("GET /new/api/matter/7" to matter(task(11, role = 1, state = 1, notes = listOf(note(5, handled = 0)))),
            "GET /new/api/matterTaskNote/taskNoteList/11" to listOf(note(2, handled = 1)), "POST /new/api/matterTaskNote/addOrUpdate" to ""))
        val host = open(TaskDetailFragment::class.java, 7)
        var loads = 0
        host.shown<TaskDetailFragment>()!!.mViewModel.matterDetailLiveData.observe(host) { if (it.status == Status.SUCCESS) loads++ }
        // The detail fragment is looked up again on every call because its views are rebuilt after
        // a covering page is popped.
        val row = { host.shown<TaskDetailFragment>()!!.mBottomRecyclerView
            .also { rv -> waitFor("the task row") { rv.findViewHolderForAdapterPosition(0) != null } }.row(0) }

        // The schedule button opens the timeline page for task 11, which reads taskNoteList/11.
        row().tap(R.id.btnTaskScheduleMore)
        val timeline = host.shown<TaskScheduleFragment>()!!.requireView().findViewById<RecyclerView>(R.id.scheduleRv)
        waitFor("the timeline") { timeline.findViewHolderForAdapterPosition(0) != null }
        // The timeline row shows the type 2 note from the timeline route.
        assertEquals("Li asked to stop why", timeline.row(0).findViewById<TextView>(R.id.tvContent).text.toString())
        host.onBackPressed()
        // Returning reloads the detail; waiting until every detail GET has a successful answer
        // keeps the next row lookup from reaching a view that is about to be rebound.
        waitFor("the detail's answers") { loads == count("GET", "/new/api/matter/7") }

        // the open termination request on the task links its owner to the approval page; agreeing posts note 7
        val link = row().findViewById<TextView>(R.id.tvTaskScheduleAction)
        (link.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).single().onClick(link) }
        // The span's onClick is called directly, and single fails if the link does not hold
        // exactly one ClickableSpan; idle then completes the transaction that shows the approval
        // page.
        idle()
        val apply = host.shown<ApplyFinishTaskFragment>()!!.requireView()
        // The request's noteContent is shown on the approval page.
        assertEquals("stop it", apply.findViewById<TextView>(R.id.etTaskContent).text.toString())
        apply.tap(R.id.btnAgree)
        // Agreeing pops the approval page, so shown returns null for it.
        waitFor("the approval and the way back") { notes().size == 1 && host.shown<ApplyFinishTaskFragment>() == null }
        // The approval is note 7 on task 11 and carries the request's matterTaskNoteId 31 as
        // parentNoteId.
        assertEquals("""{"matterId":11,"matterType":1,"noteType":7,"parentNoteId":31}""", notes()[0])
    }

    @Test
    fun messageBoardListsOldestFirst_andPostsAMessage() {
        // A message record whose extend is empty, so it has no attached files.
        val word = { text: String -> mapOf("createByUserName" to "Li", "extend" to "", "noteContent" to text) }
        serve(mapOf("GET /new/api/matter/7" to matter(), "POST /new/api/matterTaskNote/addOrUpdate" to "",
            "POST /new/api/matterTaskNote/commentList" to mapOf("records" to listOf(word("second"), word("first")))))
        val detail = open(TaskDetailFragment::class.java, 7)
        detail.window.decorView.tap(R.id.btnLeaveWord)
        // Robolectric records the started board intent without creating the activity, so it is
        // launched here by hand.
        val board = launch(Robolectric.buildActivity(FragmentCommonActivity::class.java, shadowOf(detail).nextStartedActivity))
        val words = board.findViewById<RecyclerView>(R.id.rvWords)
        // Waits for the second row so both messages are bound.
        waitFor("the messages") { words.findViewHolderForAdapterPosition(1) != null }
        // The answer lists "second" before "first", and the board shows them reversed, with the
        // oldest at the top.
        assertEquals(listOf("first", "second"), (0..1).map { words.row(it).findViewById<TextView>(R.id.tvContent).text.toString() })

        board.window.decorView.tap(R.id.tvSend)
        val add = board.shown<AddExtraInfoFragment>()!!.requireView()
        add.findViewById<EditText>(R.id.etTaskTit).setText("more please")
        // the board reloads on "reloadTaskDetail"; its answer is held until the board's view is back, as a network would
        val boardBack = CountDownLatch(1)
        // Blocks the serving thread on commentList until the latch opens or 5 s pass, so the
        // reload cannot be answered before the board is resumed again.
        standIn.onRequest = { if (it.path.endsWith("/commentList")) boardBack.await(5, TimeUnit.SECONDS) }
        add.tap(R.id.btnSubmit)
        // The board is back on top while its reload is still held.
        waitFor("the message and the board again") { notes().size == 1 && board.shown<LeaveWordFragment>() != null }
        // Releasing the held reload lets it land on the re-created board view.
        boardBack.countDown()
        // A board message is noteType 4 with matterType 0; extend is an empty JSON array because
        // no files were added.
        assertEquals("""{"matterId":7,"matterType":0,"noteType":4,"noteContent":"more please","extend":"[]"}""", notes()[0])
    }

    @Test
    fun pullingTheMessageBoardAddsTheOlderPageToTheShownOnes() {
        // Twenty records answer every page, so each pull adds one more full page.
        serve(mapOf("POST /new/api/matterTaskNote/commentList" to
            mapOf("records" to List(20) { mapOf("createByUserName" to "Li", "extend" to "", "noteContent" to "m$it") })))
        val board = open(LeaveWordFragment::class.java, 7)
        var pages = 0
        // Counts successful pages, including the first page when it is replayed to this observer.
        board.shown<LeaveWordFragment>()!!.mViewModel.leaveWordListLiveData.observe(board) { if (it.status == Status.SUCCESS) pages++ }
        val words = board.findViewById<RecyclerView>(R.id.rvWords)
        waitFor("the first page") { pages == 1 }
        // The first page alone fills 20 rows.
        assertEquals(20, words.adapter!!.itemCount)
        board.findViewById<SmartRefreshLayout>(R.id.leaveWordSmartRefresh).autoRefresh()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) // autoRefresh animates before it loads
        waitFor("the older page") { pages == 2 }
        // The older page is added to the rows already shown: 20 + 20 = 40.
        assertEquals(40, words.adapter!!.itemCount)
    }

    @Test
    fun anAnswerThatArrivesWhileAPageCoversTheDetailOrTheBoardIsShownOnReturn() {
        val word = mapOf("createByUserName" to "Li", "extend" to "", "noteContent" to "hello")
        serve(mapOf("GET /new/api/matter/7" to matter(task(11, role = 2, state = 0)), "POST /new/api/matterTaskNote/addOrUpdate" to "",
            "POST /new/api/matterTaskNote/commentList" to mapOf("records" to listOf(word))))
        val host = open(TaskDetailFragment::class.java, 7)
        var loads = 0
        host.shown<TaskDetailFragment>()!!.mViewModel.matterDetailLiveData.observe(host) { if (it.status == Status.SUCCESS) loads++ }
        val tasks = host.shown<TaskDetailFragment>()!!.mBottomRecyclerView
        waitFor("the task row") { tasks.findViewHolderForAdapterPosition(0) != null }
        // accepting refetches the detail; its answer is held until the matter's files cover the detail
        val covered = CountDownLatch(1)
        // Holds the detail answer on the serving thread until the files page covers the detail.
        standIn.onRequest = { if (it.path == "/new/api/matter/7") covered.await(5, TimeUnit.SECONDS) }
        tasks.row(0).tap(R.id.btnTaskAction)
        tapInPopup("接受任务")
        // Two detail GETs: the first load and the refetch, which is now held.
        waitFor("the refetch") { standIn.requests.count { it.path == "/new/api/matter/7" } == 2 }
        host.window.decorView.tap(R.id.btnMatterAnnex)
        // Throws unless the files page is resumed on top of the detail.
        host.shown<TaskAnnexFragment>()!!
        // Releases the refetch while the detail is covered.
        covered.countDown()
        // The observer is tied to the activity, which stays resumed while a fragment covers the
        // detail, so loads reaches 2 before the detail is shown again.
        waitFor("the refetched detail") { loads == 2 }
        host.onBackPressed()
        // A null check, because the title view can be absent while the detail's view is being
        // rebuilt.
        waitFor("the detail again") { host.findViewById<TextView>(R.id.tvMatterTit)?.text.toString() == "M7" }

        // the board's first page arrives while a new message's page covers the board
        val boardCovered = CountDownLatch(1)
        // Holds the board's first page until the add-message page covers the board.
        standIn.onRequest = { if (it.path.endsWith("/commentList")) boardCovered.await(5, TimeUnit.SECONDS) }
        val board = open(LeaveWordFragment::class.java, 7)
        var pages = 0
        board.shown<LeaveWordFragment>()!!.mViewModel.leaveWordListLiveData.observe(board) { if (it.status == Status.SUCCESS) pages++ }
        // Opens the add-message page on top of the board before its first page is answered.
        board.window.decorView.tap(R.id.tvSend)
        board.shown<AddExtraInfoFragment>()!!
        boardCovered.countDown()
        // The page is delivered while the board is covered.
        waitFor("the page") { pages == 1 }
        board.onBackPressed()
        // On return, the board shows the page that arrived while it was covered.
        waitFor("the board again") { board.findViewById<RecyclerView>(R.id.rvWords)?.findViewHolderForAdapterPosition(0) != null }
    }

    /**
     * A route answer with HTTP status 500 and body "busy", given to answer to make the next page
     * request fail.
     */
    private val busy = mapOf("\$status" to 500, "\$body" to "busy")

    @Test
    fun aFailedNextPageOfDraftsShowsTheFailure_andTheRetryAsksForThatPageAgain() {
        // Ten drafts per page out of a total of 30, so the list expects more pages after the
        // first.
        val page = mapOf("records" to List(10) { matter() + ("matterId" to 20 + it) }, "total" to 30)
        serve(mapOf("GET /new/api/matter/statistics" to mapOf("total" to 30, "waitReleaseTotal" to 30), "POST /new/api/matter/pageList" to page))
        val main = launch(Robolectric.buildActivity(MainActivityII::class.java))
        waitFor("the matter tabs") { main.findViewById<QMUITabSegment>(R.id.articleTabSegment).tabCount == 4 }
        val drafts = fragments(main.supportFragmentManager).filterIsInstance<TaskListFragment>().single { it.type == 3 }
        // Page numbers of drafts-tab pageList requests in the order sent; queryType 3 filters out
        // the other tabs' queries.
        fun pages() = standIn.requests.filter { it.path == "/new/api/matter/pageList" }.map { JSONObject(it.json!!) }
            .filter { it.getInt("queryType") == 3 }.map { it.getInt("page") }
        // The adapter's load-more module is driven directly instead of by scrolling.
        val more = (drafts.requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter as BaseQuickAdapter<*, *>).loadMoreModule
        waitFor("the first page") { drafts.listData.size == 10 }
        // From here on, pageList fails until answer is called again.
        answer("POST /new/api/matter/pageList", busy)
        more.loadMoreToLoading()
        // Page 2 was requested, and the footer shows that it failed.
        waitFor("the failed page") { pages().size == 2 && more.loadMoreStatus == LoadMoreStatus.Fail }
        answer("POST /new/api/matter/pageList", page)
        more.loadMoreToLoading() // a tap on the failed footer
        // 10 + 10 rows once page 2 succeeds.
        waitFor("the page again") { drafts.listData.size == 20 }
        // Page 1, the failed 2, then 2 again: a failure does not advance the page counter.
        assertEquals(listOf(1, 2, 2), pages())
    }

    @Test
    fun aFailedOlderPageOfTheMessageBoardIsAskedForAgainOnTheNextPull() {
        val full = mapOf("records" to List(20) { mapOf("createByUserName" to "Li", "extend" to "", "noteContent" to "m$it") })
        serve(mapOf("POST /new/api/matterTaskNote/commentList" to full))
        val board = open(LeaveWordFragment::class.java, 7)
        var pages = 0
        var failures = 0
        // Successful and failed deliveries are counted apart, so the failed pull can be waited on
        // by itself.
        board.shown<LeaveWordFragment>()!!.mViewModel.leaveWordListLiveData.observe(board) {
            if (it.status == Status.SUCCESS) pages++ else if (it.status == Status.ERROR) failures++
        }
        fun pull() {
            // Advancing the clock first lets the previous pull's header close, so a new
            // autoRefresh can start.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) // the last pull's header closes
            board.findViewById<SmartRefreshLayout>(R.id.leaveWordSmartRefresh).autoRefresh()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) // autoRefresh animates before it loads
        }
        // The first page arrives without a pull.
        waitFor("the first page") { pages == 1 }
        answer("POST /new/api/matterTaskNote/commentList", busy)
        pull()
        // The failed pull is delivered as one error.
        waitFor("the failed page") { failures == 1 }
        answer("POST /new/api/matterTaskNote/commentList", full)
        pull()
        waitFor("the older page") { pages == 2 }
        // 20 + 20 = 40: the failed pull added no rows.
        assertEquals(40, board.findViewById<RecyclerView>(R.id.rvWords).adapter!!.itemCount)
        // Pages 1, then the failed 2, then 2 again on the next pull.
        assertEquals(listOf(1, 2, 2), standIn.requests.filter { it.path.endsWith("/commentList") }.map { JSONObject(it.json!!).getInt("page") })
    }
}
