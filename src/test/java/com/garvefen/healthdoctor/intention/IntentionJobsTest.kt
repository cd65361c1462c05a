package com.garvefen.healthdoctor.intention

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garvefen.common.base.FragContainerActivity
import com.garvefen.common.base.FragmentCommonActivity
import com.garvefen.common.bean.User
import com.garvefen.common.vm.AppVm
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.intention.act.IntentionDetailActivity
import com.garvefen.healthdoctor.intention.fragment.IntentionOrderListFragment
import com.garvefen.healthdoctor.workOrder.fragment.WorkOrderFragment
import com.garvefen.standin.StandInTest
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/** Intentions: list, detail, handler, pause/start, termination. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class IntentionJobsTest : StandInTest() {
    /**
     * Pause, start and termination all post to this one endpoint and differ only by noteType in
     * the body. The assertions below expect 4 for pause, 5 for start and 3 for termination, each
     * with matterType 3.
     */
    private val note = "/new/api/matterTaskNote/addOrUpdate"
    /**
     * The detail of intention 7, the same id openDetail passes as the intentionId extra, so the
     * count of requests to this path shows how often the detail was reloaded.
     */
    private val detailPath = "/new/api/intention/doctor/7"
    /**
     * Collected as each activity is set up, so that every screen a test opened is paused, stopped
     * and destroyed in closeScreens.
     */
    private val screens = mutableListOf<ActivityController<*>>()

    // open screens would hear later tests' bus posts
    @After
    fun closeScreens() = screens.forEach { it.pause().stop().destroy() }

    /**
     * Builds one intention record with every field the list and detail bind. The name is "I$id"
     * and stateName is "s$state", so state 4 shows as "s4". Entries in extra are added last and,
     * through Map plus, override a base field with the same key.
     */
    private fun intention(id: Int, state: Int, extra: Map<String, Any?> = emptyMap()) = mapOf("workOrderId" to id,
        "workOrderName" to "I$id", "workOrderCode" to "", "state" to state, "stateName" to "s$state", "createTime" to "", "remark" to "") + extra

    /**
     * Matches the exact path only, so query strings or other prefixes would not count.
     */
    private fun requestsTo(path: String) = standIn.requests.filter { it.path == path }

    /**
     * setup() takes the activity through create, start, resume and visible before it is returned;
     * the controller is recorded only after setup succeeds.
     */
    private fun <T : Activity> start(cls: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(cls, intent).setup().also { screens += it }.get()

    private fun tap(view: View) {
        Thread.sleep(510) // click2 drops a second tap within 500 ms
        // The sleep moves the wall clock and idleFor moves the paused main looper's clock past 500
        // ms, so a click guard timed by either lets this tap through. The final idle then runs
        // whatever the click posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(510))
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Always the most recent dialog; the !! throws if that dialog has no window.
     */
    private fun dialog() = ShadowDialog.getLatestDialog().window!!.decorView

    /**
     * The filter keeps the order of this list, so comparing its result checks which options are
     * present, not the order the dialog draws them in.
     */
    private fun menu() = listOf("转为需求", "暂停", "协商终止").filter { dialog().withText(it) != null }

    /**
     * The label view usually carries no listener, so the loop climbs parents until one that does.
     * If the text is missing, the !! fails the test at once.
     */
    private fun answerDialog(text: String) {
        var row = dialog().withText(text)!!
        while (!row.hasOnClickListeners()) row = row.parent as View
        tap(row)
    }

    /**
     * The user with doctor_id 5 is set before the activity is built, so anything the screen reads
     * from AppVm.user during setup already sees it. The wait ends once the title shows "I7",
     * meaning the detail answer has been bound.
     */
    private fun openDetail(): IntentionDetailActivity {
        AppVm.user.value = User(doctor_id = 5)
        val app = RuntimeEnvironment.getApplication()
        val d = start(IntentionDetailActivity::class.java, Intent(app, IntentionDetailActivity::class.java).putExtra("intentionId", 7))
        return d.also { waitFor("the detail") { d.findViewById<TextView>(R.id.tvMatterTit).text == "I7" } }
    }

    @Test
    fun intentionTab_listsRows_pausesARow_showsATerminationReason_opensTheDetail() {
        // The three list rows have states 1, 2 and 3. Row 8 names a handler and row 9 carries a
        // rejectReason. The detail answer has state 4, which is what a reloaded row shows.
        serve(mapOf("GET /new/api/workOrder/statistics" to mapOf("intentionTotal" to 3),
            "POST /new/api/workOrder/pageList" to mapOf("records" to emptyList<Any>()),
            "POST /new/api/intention/doctor/pageList" to mapOf("total" to 3, "records" to listOf(intention(7, 1),
                intention(8, 2, mapOf("doctorName" to "Zhao")), intention(9, 3, mapOf("rejectReason" to "gone")))),
            "POST $note" to "", "GET $detailPath" to intention(7, 4)))
        // Position 0 is passed in the fragment's arguments; the test then looks for the intention
        // list among the host fragment's children.
        val host = start(FragmentCommonActivity::class.java, QMUIFragmentActivity.intentOf(RuntimeEnvironment.getApplication(),
            FragmentCommonActivity::class.java, WorkOrderFragment::class.java, Bundle().apply { putInt("position", 0) }))
        // single() asserts the host holds exactly one fragment, the work-order fragment whose
        // children are the tab lists.
        val tabs = host.supportFragmentManager.fragments.single()
        waitFor("the intention tab") { tabs.childFragmentManager.fragments.any { it is IntentionOrderListFragment } }
        val list = tabs.childFragmentManager.fragments.filterIsInstance<IntentionOrderListFragment>().single()
            .requireView().findViewById<RecyclerView>(R.id.workOrdersRv)
        fun row(i: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView
        fun text(i: Int, id: Int) = row(i).findViewById<TextView>(id).text.toString()
        // Both conditions are needed: the adapter can report 3 items before the RecyclerView has
        // laid out and bound position 2.
        waitFor("the rows") { list.adapter?.itemCount == 3 && list.findViewHolderForAdapterPosition(2) != null }
        // Only row 8 names a handler; the other two show a placeholder that differs by state:
        // "待分配" for state 1 and "未分配" for state 3.
        assertEquals(listOf("待分配", "Zhao", "未分配"), (0..2).map { text(it, R.id.tvMyDown).substringAfter("承办人:") })

        // Pause is sent at once from the row's menu and the row is reloaded
        tap(row(0).findViewById(R.id.tvWaitTaskAction))
        // The state-1 row offers all three options.
        assertEquals(listOf("转为需求", "暂停", "协商终止"), menu())
        answerDialog("暂停")
        // The list answer still says state 1 for row 0, so "s4" can only come from the detail
        // answer. This shows that the row was reloaded from the detail path after the pause.
        waitFor("the row reloaded") { text(0, R.id.tvWaitTaskState) == "s4" }
        // single() also proves the pause was sent exactly once, with no confirm step in between.
        assertEquals("""{"matterId":7,"matterType":3,"noteType":4}""", requestsTo(note).single().json)

        // A terminated row has no menu; its state button shows the reason, read-only
        assertEquals(View.GONE, row(2).findViewById<View>(R.id.tvWaitTaskAction).visibility)
        // On a terminated row the state button opens a read-only reason screen instead of a menu.
        tap(row(2).findViewById(R.id.btnState))
        // nextStartedActivity consumes the host's queued intent, so the next read at the row tap
        // gets the detail intent, not this one.
        val reason = start(FragmentCommonActivity::class.java, shadowOf(host).nextStartedActivity)
        assertEquals("gone", reason.findViewById<TextView>(R.id.etTaskContent).text.toString())
        // With btnPush hidden, the reason screen cannot submit anything.
        assertEquals(View.GONE, reason.findViewById<View>(R.id.btnPush).visibility)

        // A row opens the detail screen with its id
        tap(row(1))
        val detail = shadowOf(host).nextStartedActivity
        assertEquals(IntentionDetailActivity::class.java.name, detail.component!!.className)
        // Row 1 is intention 8, so its id is the one passed on; -1 would mean the extra was
        // missing.
        assertEquals(8, detail.getIntExtra("intentionId", -1))
    }

    @Test
    fun detail_showsPeopleFilesAndVoiceNotes_andAStartRefusedByTheServerIsToldWithoutReload() {
        val voice = "http://127.0.0.1:$port/v.mp3"
        // doctorId 5 matches the user openDetail sets. The second material has a blank URL (" ")
        // and must be left out, so the file list expects 2 items: the voice note and r.pdf.
        serve(mapOf("GET $detailPath" to intention(7, 4, mapOf("member" to 1, "loveAccount" to 1, "doctorId" to 5, "doctorName" to "Me",
            "serviceCustomerInfo" to mapOf("customerName" to "Li", "locationName" to "", "gender" to 1),
            "sounds" to listOf(mapOf("fileName" to "v.mp3", "fileUrl" to voice)),
            "materials" to listOf(mapOf("fileName" to "r.pdf", "fileUrl" to "r.pdf"), mapOf("fileName" to "x", "fileUrl" to " ")))),
            "POST $note" to mapOf("\$body" to mapOf("code" to 900011, "msg" to "paused"))))
        val d = openDetail()
        fun text(id: Int) = d.findViewById<TextView>(id).text.toString()
        // The location name is empty and is shown as "-", gender 1 is shown as "男", the handler is
        // prefixed with "承办人:", and state 4 labels btnStop "启动".
        assertEquals(listOf("会员亲友", "Li", "-", "男", "承办人:Me", "启动"), listOf(R.id.tvVipTag, R.id.tvServiceName,
            R.id.tvServiceAddress, R.id.tvServiceGender, R.id.tvConsumeTime, R.id.btnStop).map(::text))
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.tvAccountTag).visibility)

        // the voice note comes first and opens the player; the blank material is left out
        val files = d.findViewById<RecyclerView>(R.id.fileRv)
        waitFor("the files") { files.adapter?.itemCount == 2 && files.findViewHolderForAdapterPosition(0) != null }
        // ShadowMediaPlayer needs media info registered for this data source, here 3000 ms long,
        // or the shadow player has nothing to prepare when the row opens it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice), ShadowMediaPlayer.MediaInfo(3000, 0))
        tap(files.findViewHolderForAdapterPosition(0)!!.itemView)
        // The player dialog is recognised by its progress bar.
        assertNotNull(dialog().findViewById<View>(R.id.audioProgressBar))

        // Start is sent; the refusal is shown by its code and nothing reloads
        tap(d.findViewById(R.id.btnStop))
        waitFor("the refusal") { toast() == "事项已暂停" }
        assertEquals("""{"matterId":7,"matterType":3,"noteType":5}""", requestsTo(note).single().json)
        // Still one detail request, the initial load: a refused start must not reload the screen.
        assertEquals(1, requestsTo(detailPath).size)
    }

    @Test
    fun detail_aVoiceNoteWithoutMaterialsIsListed() {
        // The intention has sounds but no materials key at all.
        serve(mapOf("GET $detailPath" to intention(7, 4, mapOf("sounds" to listOf(mapOf("fileName" to "v.mp3", "fileUrl" to "http://127.0.0.1:$port/v.mp3"))))))
        val d = openDetail()
        waitFor("the voice note") { d.findViewById<RecyclerView>(R.id.fileRv).adapter?.itemCount == 1 }
        // The file title stays visible when voice notes are the only files.
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.llFileTitle).visibility)
    }

    @Test
    fun detailActions_terminationNeedsAReason_thenTheHandlerIsPickedAndSetAfterConfirm() {
        // The intention is in state 1. fuzzyQuery returns one doctor, Wang with id 12, which the
        // picker's first row shows.
        serve(mapOf("GET $detailPath" to intention(7, 1), "POST $note" to "", "POST /new/api/intention/setHead" to "",
            "POST /new/api/doctor/fuzzyQuery" to mapOf("records" to listOf(mapOf("doctorId" to 12, "doctorName" to "Wang")))))
        val d = openDetail()
        // Blank text is refused; the reason is sent, the form closes and the detail reloads
        tap(d.findViewById(R.id.btnRefuse))
        // The termination reason form is the next activity started from the detail.
        val form = start(FragmentCommonActivity::class.java, shadowOf(d).nextStartedActivity)
        val reason = form.findViewById<TextView>(R.id.etTaskContent)
        // Whitespace only is refused the same way as an empty text, and the form stays open.
        reason.text = "   "
        tap(form.findViewById(R.id.btnPush))
        assertEquals("提交内容不能为空", toast())
        reason.text = "no need"
        tap(form.findViewById(R.id.btnPush))
        waitFor("the form to close") { form.isFinishing }
        // The termination body carries noteType 3 and the typed reason as noteContent.
        assertEquals("""{"matterId":7,"matterType":3,"noteType":3,"noteContent":"no need"}""", requestsTo(note).single().json)
        // The second GET of the detail is the reload after the form closed.
        waitFor("the detail reload") { requestsTo(detailPath).size == 2 }

        // The picked doctor is set as handler after the confirm popup (cancel sends nothing)
        tap(d.findViewById(R.id.tvSelectName))
        // The picker's intent is read from the application's queue, not from the detail
        // activity's, so it is taken from there.
        val picker = start(FragContainerActivity::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        val doctors = picker.findViewById<RecyclerView>(R.id.memberRv)
        waitFor("the doctors") { doctors.findViewHolderForAdapterPosition(0) != null }
        tap(doctors.findViewHolderForAdapterPosition(0)!!.itemView)
        val submit = d.findViewById<TextView>(R.id.btnSubmit)
        // After the pick, the picked name and the submit button's new label are checked together.
        assertEquals("Wang 确认承办人分配", "${d.findViewById<TextView>(R.id.tvSelectName).text} ${submit.text}")
        tap(submit)
        // Cancelling the popup must send nothing; the single() at the end proves only the
        // confirmed tap reached setHead.
        answerDialog("取消")
        tap(submit)
        answerDialog("确认")
        // Confirming finishes both the detail and the picker.
        waitFor("the screen to close") { d.isFinishing && picker.isFinishing }
        // The body pairs the picked doctor's id 12 with intention 7 as workOrderId.
        assertEquals("""{"doctorId":12,"workOrderId":7}""", requestsTo("/new/api/intention/setHead").single().json)
    }
}
