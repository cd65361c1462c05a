/*
 * Drives HomeFragment inside FragContainerActivity under Robolectric, against answers that serve
 * is given keyed by method and path, and checks what the page shows and which screens its entries
 * start. Each test passes serve the home map, sometimes merged with more paths. It then builds the
 * host through home(), which keeps the controller in screens so closeScreens can destroy it.
 * Shared state in AppVm, the shared preferences, GlobalParams and TermUserListVM is set in logIn
 * and put back in closeScreens, so one test's counts and lists do not carry into the next. The
 * third test follows the term workspace through its notice and group-send screens and checks the
 * group messages that RongRelay records.
 */
package com.garvefen.healthdoctor

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garvefen.common.act.WebActivity
import com.garvefen.common.androidktx.core.putBoolean
import com.garvefen.common.androidktx.core.putInt
import com.garvefen.common.androidktx.core.sp
import com.garvefen.common.base.FragContainerActivity
import com.garvefen.common.bean.User
import com.garvefen.common.vm.AppVm
import com.garvefen.healthdoctor.act.ArticleActivity
import com.garvefen.common.course.act.ClassPublishNoticeActivity
import com.garvefen.common.course.act.ClassSendGroupMsgActivity
import com.garvefen.common.course.act.ClassSendGroupMsgChooseActivity
import com.garvefen.common.im.ImConnectListener
import com.garvefen.common.util.GlobalParams
import com.garvefen.common.vm.TermUserListVM
import com.garvefen.healthdoctor.act.FdtListActivity
import com.garvefen.healthdoctor.act.TermActivity
import com.garvefen.healthdoctor.act.UploadFileActivity
import com.garvefen.healthdoctor.act.UploadFileConfirm
import com.garvefen.healthdoctor.act.ZXOrderActivity
import com.garvefen.healthdoctor.home.fragment.HomeFragment
import com.garvefen.healthdoctor.sysMsg.act.MessageActivity
import com.garvefen.healthdoctor.vm.DoctorVM
import com.garvefen.standin.StandInTest
import com.jeremyliao.liveeventbus.LiveEventBus
import io.rong.imlib.RongIMClient
import io.rong.imlib.RongRelay
import io.rong.imlib.model.Conversation.ConversationType
import io.rong.message.TextMessage
import android.widget.EditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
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
 * The old home page (HomeFragment): greeting, order and message counts, the team, order, upload, article and
 * message entries; its banner opens the banner's page; a project row opens its term's workspace, whose notice
 * and group send the home page's receivers send to the members' groups.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2400dp")
class OldHomeJobsTest : StandInTest() {
    /**
     * Controllers of every activity a test builds; closeScreens walks them to pause, stop and
     * destroy each one.
     */
    private val screens = mutableListOf<ActivityController<*>>()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The user held before logIn replaces it, captured when the test instance is constructed so
     * closeScreens can restore it.
     */
    private val user = AppVm.user.value

    /**
     * Answers every test needs for the home page to fill in: the greeting, the order counts (3 to
     * confirm, 0 to execute, 9 finished), one term with one group id, and one banner whose image
     * comes from the local port. Tests add their own paths with map plus, where a repeated key
     * takes the later value.
     */
    private val home = mapOf(
        "GET /api/greetings/doctor/get" to mapOf("content" to "今天也要加油"),
        "POST /api/appoint/doctor/msg" to mapOf("confirm" to 3, "exec" to 0, "finish" to 9),
        "POST /api/project/doctor/term/all" to listOf(mapOf("termId" to 1, "termName" to "控糖营", "teamId" to 3, "groupImIds" to listOf("p1"))),
        "POST /api/banner/list_v1_4" to listOf(mapOf("id" to 1, "bannerTitle" to "会员权益",
            "thumbUrl" to "http://127.0.0.1:$port/files/b.png", "redirectValue" to "https://www.healthapp.example/profit/"))
    )

    @Before
    fun logIn() {
        // Id 7 turns up again in the order request's doctor_id, in the preference key
        // 7_official_message_num and in the IM token issued below.
        AppVm.user.value = User(doctor_id = 7, doctor_name = "王医生", showProject = true)
    }

    @After
    fun closeScreens() {
        screens.forEach { it.pause().stop().destroy() }
        AppVm.user.value = user
        // Zeroes the count the first test sets to 4 and clears the flag that decides whether the
        // upload entry asks for the terms, so a later test starts from the unset values.
        sp("chat_sp_group").putInt("7_official_message_num", 0)
        sp().putBoolean("is_not_prompt", false)
        // These lists, their positions and the term member list live on shared objects beyond one
        // test, so they are emptied here.
        listOf(GlobalParams.pnIdList, GlobalParams.gmIdList).forEach { it.clear() }
        GlobalParams.pnPos = 0
        GlobalParams.gmPos = 0
        TermUserListVM.projectDoctorTermCustomerData.value = null
    }

    /** Shows HomeFragment the way a host shows a fragment: in FragContainerActivity. */
    private fun home(): FragContainerActivity {
        // start sends its intent through the application, so the intent is read back from the
        // shadow application and then built here by hand.
        FragContainerActivity.start("首页", HomeFragment::class.java.name)
        val intent = shadowOf(app).nextStartedActivity
        // setup runs create, start, resume and visible; the controller is kept for teardown.
        return Robolectric.buildActivity(FragContainerActivity::class.java, intent).setup().also { screens += it }.get()
    }

    /**
     * Recorded requests with exactly this path, for checking the fields a screen sent.
     */
    private fun requestsTo(path: String) = standIn.requests.filter { it.path == path }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Clicks the view, takes the next started intent, fails unless it targets cls, and returns the
     * intent so its extras can be checked. Each call consumes one started intent, so clicks and
     * calls must pair one to one.
     */
    private fun opened(host: Activity, id: Int, cls: Class<*>): Intent {
        host.findViewById<View>(id).performClick()
        val next = shadowOf(host).nextStartedActivity
        assertEquals(cls.name, next.component!!.className)
        return next
    }

    @Test
    fun homeShowsTheGreetingAndCountsAndItsEntriesOpenTheirScreens() {
        // One member entry whose imGroupId is the given group; customer 11 is also the sender of
        // the messages delivered below.
        fun members(group: String) = listOf(mapOf("customerId" to 11, "customerName" to "会员甲", "imGroupId" to group))
        // customerList/1 answers group Z1 and customerList/0 answers S1, which is why the two Z1
        // messages show as tvMsgNum 2 and the one S1 message as tv_msg_service_num 1.
        serve(home + mapOf("GET /new/api/doctorGroup/customerList/1" to members("Z1"),
            "GET /new/api/doctorGroup/customerList/0" to members("S1")))
        // Clears the relay, then connects as doctor 7 so the delivered messages reach this client.
        RongRelay.reset()
        RongIMClient.connect(RongRelay.issueToken("7"), ImConnectListener())
        // Two messages into Z1 and one into S1 give the unread counts 2 and 1 that are waited for
        // below.
        for (group in listOf("Z1", "Z1", "S1"))
            RongRelay.deliver(ConversationType.GROUP, group, "11", TextMessage.obtain("您好").apply { extra = "{}" })
        // Set before the screen is built, so the page's first read shows 4 official messages.
        sp("chat_sp_group").putInt("7_official_message_num", 4)
        val host = home()
        // The greeting arrives only after its request answers, so it is waited for rather than
        // asserted at once.
        waitFor("the greeting") { host.text(R.id.tv_greetings) == "今天也要加油" }
        assertEquals("王医生老师，您好！", host.text(R.id.tv_user_name))
        waitFor("the order counts") { host.text(R.id.tvWaitConfirmNum) == "3" }
        // form maps each field name to its list of values, so the doctor id is compared as a
        // one-item list.
        assertEquals(listOf("7"), requestsTo("/api/appoint/doctor/msg").last().form["doctor_id"])
        // With exec 0 the execute badge is hidden but keeps its space, while confirm 3 is shown.
        assertEquals(View.INVISIBLE, host.findViewById<View>(R.id.tvWaitExeNum).visibility)
        // The confirm count 3 is also stored as unread_number_order in the default preferences.
        assertEquals(3, sp().getInt("unread_number_order", 0))
        val projects = host.findViewById<RecyclerView>(R.id.rv_project_list)
        waitFor("the project") { projects.adapter?.itemCount == 1 }
        // distinct keeps the check true even if the term's group id was added more than once.
        assertEquals(listOf("p1"), AppVm.projectGroupImIdsList.distinct())

        // message counts: official messages, the consult and service groups' unread ones, and the reminders refetched
        assertEquals("4", host.text(R.id.tv_official_message_num))
        // These fetch the two customerList paths served above; the unread counts cannot reach 2
        // and 1 until both answer.
        DoctorVM.getAllMembers() // as the main screen loads the members
        DoctorVM.getAllMemberSimpleCst()
        waitFor("the unread counts") { host.text(R.id.tvMsgNum) == "2" && host.text(R.id.tv_msg_service_num) == "1" }
        assertEquals(View.VISIBLE, host.findViewById<View>(R.id.tv_msg_service_num).visibility)
        // Posting on these keys makes the home page request the fdt and cst reminders again, as
        // the wait for both doctor-remind requests shows.
        LiveEventBus.get<Any>("fdtChangeImRemind").post("")
        LiveEventBus.get<Any>("cstChangeImRemind").post("")
        waitFor("the reminders") { requestsTo("/api/fdt/doctor-remind").isNotEmpty() && requestsTo("/api/cst/doctor-remind").isNotEmpty() }

        // The defaults are the opposite of the expected values, so a missing is_service extra
        // fails the check.
        assertEquals(true, opened(host, R.id.tv_service_team, FdtListActivity::class.java).getBooleanExtra("is_service", false))
        assertEquals(false, opened(host, R.id.tv_my_team, FdtListActivity::class.java).getBooleanExtra("is_service", true))
        // The three order entries open ZXOrderActivity with state 1, 2 and 3 in that order.
        assertEquals(listOf(1, 2, 3), listOf(R.id.tvWaitConfirm, R.id.tvWaitExe, R.id.tvOver)
            .map { opened(host, it, ZXOrderActivity::class.java).getIntExtra("state", 0) })
        // the terms are asked for until the doctor chooses not to be asked again
        assertEquals(1, opened(host, R.id.llUploadPlatform, UploadFileConfirm::class.java).getIntExtra("xy_type", 0))
        // With the flag set, the same entry skips the terms screen and opens the upload screen
        // directly.
        sp().putBoolean("is_not_prompt", true)
        opened(host, R.id.llUploadPlatform, UploadFileActivity::class.java)
        opened(host, R.id.llPostArticle, ArticleActivity::class.java)
        opened(host, R.id.rl_official_message, MessageActivity::class.java)
    }

    @Test
    fun aBannerOpensItsPageUnderItsTitle() {
        serve(home)
        val host = home()
        // Depth first, returns the first ImageView that is shown and has a click listener, or null
        // if none exists yet; isShown passes over banner pages that are built but hidden.
        fun View.bannerImage(): ImageView? = when {
            this is ImageView && hasOnClickListeners() && isShown -> this
            this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).bannerImage() }
            else -> null
        }
        val banner = host.findViewById<View>(R.id.topBannerV)
        // The banner fills in after the list answers, so its image is waited for before the click.
        waitFor("the banner") { banner.bannerImage() != null }
        banner.bannerImage()!!.performClick()
        val page = shadowOf(host).nextStartedActivity
        assertEquals(WebActivity::class.java.name, page.component!!.className)
        // The banner's bannerTitle and redirectValue arrive as the page's title and url extras.
        assertEquals("会员权益" to "https://www.healthapp.example/profit/", page.getStringExtra("title") to page.getStringExtra("url"))
    }

    @Test
    fun aProjectRowOpensItsTermsWorkspace_whoseNoticeAndGroupSendTheHomeSendsToTheMembersGroups() {
        // Two members of term 1, each with its own groupImId, plus answers for the notice push and
        // the group message posts.
        serve(home + mapOf("POST /api/project/doctor/term/customer" to listOf(
            mapOf("customerId" to 1, "customer_name" to "李四", "groupImId" to "TG1", "termId" to 1, "orderId" to 31, "teamId" to 3),
            mapOf("customerId" to 2, "customer_name" to "Ann", "groupImId" to "TG2", "termId" to 1, "orderId" to 32, "teamId" to 3)),
            "POST /api/project/doctor/term/noticePush" to 1, "POST /api/project/doctor/groupMsg" to 1))
        RongRelay.reset()
        RongIMClient.connect(RongRelay.issueToken("7"), ImConnectListener())
        // Sets connectData to 0 and saves the logged-in user before the home page is built.
        AppVm.connectData.value = 0
        AppVm.saveUser(AppVm.user.value!!)
        val host = home()
        val projects = host.findViewById<RecyclerView>(R.id.rv_project_list)
        // The row exists only after the term list answers and the RecyclerView lays it out.
        waitFor("the project row") { projects.findViewHolderForAdapterPosition(0) != null }
        val row = projects.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("控糖营", row.findViewById<TextView>(R.id.tv_title).text.toString())
        row.performClick()
        val next = shadowOf(host).nextStartedActivity
        assertEquals(TermActivity::class.java.name, next.component!!.className)
        // termId and teamId travel as longs, so they are read with getLongExtra; the 0 defaults
        // make a missing extra fail.
        assertEquals(listOf(1L, "控糖营", 3L), listOf(next.getLongExtra("termId", 0), next.getStringExtra("termName"), next.getLongExtra("teamId", 0)))
        val term = Robolectric.buildActivity(TermActivity::class.java, next).setup().also { screens += it }.get()
        // The workspace loads both members into TermUserListVM, which closeScreens clears
        // afterwards.
        waitFor("the members") { TermUserListVM.projectDoctorTermCustomerData.value?.size == 2 }
        // the bus's receiver sits on the first test's application: its broadcasts are handed to the bus as it would
        fun relayBus() = shadowOf(app).broadcastIntents.filter { it.action == "intent.action.ACTION_LEB_IPC" }
            .also { shadowOf(app).clearBroadcastIntents() }
            .forEach { LiveEventBus.get<Any>(it.getStringExtra("leb_ipc_key")!!).post(it.getBundleExtra("leb_ipc_bundle")?.get("leb_ipc_value")) }

        // The notice goes to each member's group
        term.findViewById<View>(R.id.ll_term_notice).performClick()
        // The notice screen is started for a result, so its outcome reaches the workspace only
        // through receiveResult below.
        val asked = shadowOf(term).nextStartedActivityForResult
        val publish = Robolectric.buildActivity(ClassPublishNoticeActivity::class.java, asked.intent).setup().also { screens += it }.get()
        publish.findViewById<EditText>(R.id.et_content).setText("周六停课")
        // The title bar's right text submits the notice, and the screen finishes once noticePush
        // answers.
        publish.titleBar().rightTextView().performClick()
        waitFor("the notice pushed") { publish.isFinishing }
        // Hands the notice screen's result back to the workspace under the original request
        // intent; the bus broadcasts that follow are then relayed.
        shadowOf(term).receiveResult(asked.intent, shadowOf(publish).resultCode, shadowOf(publish).resultIntent)
        relayBus()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the home sends one group every 300 ms
        // Two members give two group messages, one for each groupImId.
        waitFor("the notices") { RongRelay.sent().size == 2 }
        // Sorted, since only the set of targets is checked and not the send order.
        assertEquals(listOf("TG1", "TG2"), RongRelay.sent().map { it.targetId }.sorted())
        assertEquals(listOf("周六停课", "周六停课"), RongRelay.sent().map { (it.content() as TextMessage).content })

        // The group send goes to the chosen member's group only
        term.findViewById<View>(R.id.ll_term_send_msgs).performClick()
        // Unlike the notice screen, the group-send screen is started without asking for a result.
        val send = Robolectric.buildActivity(ClassSendGroupMsgActivity::class.java, shadowOf(term).nextStartedActivity).setup().also { screens += it }.get()
        send.findViewById<EditText>(R.id.et_content).setText("今晚八点直播")
        send.titleBar().rightTextView().performClick()
        // Runs the main looper so the title bar click gets to start the choose screen.
        shadowOf(Looper.getMainLooper()).idle()
        val choose = Robolectric.buildActivity(ClassSendGroupMsgChooseActivity::class.java, shadowOf(send).nextStartedActivityForResult.intent)
            .setup().also { screens += it }.get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) // autoRefresh animates before it loads
        val members = choose.findViewById<RecyclerView>(R.id.recyclerView)
        // Row 1 is the one clicked, and the later check shows it stands for the member whose group
        // is TG1.
        waitFor("the members to choose") { members.findViewHolderForAdapterPosition(1) != null }
        members.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        choose.findViewById<View>(R.id.tv_send).performClick()
        // Finds the dialog's 发布 text, then climbs to its first ancestor with a click listener,
        // because the text view itself may carry none.
        var ok = ShadowDialog.getLatestDialog().window!!.decorView.withText("发布")!!
        while (!ok.hasOnClickListeners()) ok = ok.parent as View
        ok.performClick()
        relayBus()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The third recorded message is the group send, after the two notices.
        waitFor("the group send") { RongRelay.sent().size == 3 }
        val groupSend = RongRelay.sent().last()
        // Only TG1, the group of the chosen member, receives the group send.
        assertEquals("TG1" to "今晚八点直播", groupSend.targetId to (groupSend.content() as TextMessage).content)
    }
}
