/*
 * Drives the doctor app's member, team and find-a-doctor screens under Robolectric against the
 * answers given to serve, and checks both what each screen shows and which requests it sent. Every
 * activity is built through start, which records its controller in screens so closeScreens can
 * tear it down and then restore the shared AppVm user and config code. forgetMemberLists runs
 * before and after each test so DoctorVM's process-wide member lists carry no rows from one test
 * to the next. Recorded requests are read through requestsTo under a lock, and taps go through
 * tap, which waits out the double-tap guard and drains the main looper. List checks first wait on
 * rows so that the row views exist before they are read.
 */
package com.garvefen.common.act

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import android.widget.EditText
import android.widget.TextView
import com.garvefen.common.base.FragContainerActivity
import com.garvefen.common.bean.User
import com.garvefen.common.im.fragment.FdtFragment
import com.garvefen.common.report.act.ReportActivity
import com.garvefen.common.vm.AppVm
import com.garvefen.healthdoctor.act.FdtListActivity
import com.garvefen.healthdoctor.act.SearchActivity
import com.garvefen.healthdoctor.fragment.MemberFragment
import com.garvefen.healthdoctor.fragment.MemberServiceFragment
import com.garvefen.healthdoctor.fragment.ServiceRecordFragment
import com.lxj.xpopup.core.ImageViewerPopupView
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import org.robolectric.shadows.ShadowDialog
import com.garvefen.standin.StandInTest
import com.garvefen.common.network.model.Resource
import com.garvefen.healthdoctor.vm.DoctorVM
import org.junit.After
import org.junit.Before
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
 * Member records and lists: service member list, member search, member profile, health record,
 * service pages, team lists, find a doctor.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class MemberRecordJobsTest : StandInTest() {
    /**
     * Every controller built by start, in the order built, so closeScreens can pause, stop and
     * destroy each one.
     */
    private val screens = mutableListOf<ActivityController<*>>()
    /**
     * Captured at construction, before any test changes it; JUnit builds a fresh instance per test
     * method, so this holds the value left by the previous test's cleanup.
     */
    private val user = AppVm.user.value
    /**
     * Kept for the same reason as user, because findDoctor sets the config code to null.
     */
    private val configCode = AppVm.configCode.value

    /** DoctorVM keeps the member lists for the process: each test (here or in another class) loads its own. */
    @Before
    fun forgetMemberLists() {
        // Each list loses its source and is set to loading with no data, so a screen opened later
        // starts from its own load rather than from another test's rows.
        listOf(DoctorVM.memberSimpleList, DoctorVM.memberServiceSimpleList).forEach {
            it.setSource(null)
            it.value = Resource.loading(null)
        }
    }

    @After
    fun closeScreens() {
        // setup() left each activity resumed, so the lifecycle is walked back through pause and
        // stop before destroy.
        screens.forEach { it.pause().stop().destroy() }
        // Tests set a doctor_id freely; putting the captured value back keeps the next test from
        // inheriting it.
        AppVm.user.value = user
        AppVm.configCode.value = configCode
        // Runs again after the screens are gone, because DoctorVM outlives this instance and a
        // list filled here would otherwise reach the next test class.
        forgetMemberLists()
    }

    // requests arrive on OkHttp threads while a test reads them
    private fun requestsTo(path: String) = synchronized(standIn.requests) { standIn.requests.filter { it.path == path } }

    /**
     * setup() runs create, start, postCreate, resume and visible, so the returned activity is
     * already laid out; its controller is kept for teardown.
     */
    private fun <T : Activity> start(cls: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(cls, intent).setup().also { screens += it }.get()

    /**
     * Built on the application context; each test adds the extras that the screen's real caller
     * would put in.
     */
    private fun intent(cls: Class<*>) = Intent(RuntimeEnvironment.getApplication(), cls)

    private fun tap(view: View) {
        Thread.sleep(510) // click2 drops a second tap within 500 ms
        // The looper clock is advanced as well as real time, so the 500 ms window is passed by 10
        // ms on either clock before the click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(510))
        view.performClick()
        // Idling after the click runs whatever the handler posted, such as starting an activity or
        // sending a request, before the test inspects the result.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * nextStartedActivity on this shadow pops intents started from the application context, which
     * is where FragContainerActivity.start and some screens send theirs.
     */
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    /** Opens the container the way FragContainerActivity.start does, from the application context. */
    private fun container(): FragContainerActivity = start(FragContainerActivity::class.java, app.nextStartedActivity)

    /**
     * The !! fails when position i has no bound holder, which is why callers wait on rows before
     * reading a row.
     */
    private fun RecyclerView.row(i: Int) = findViewHolderForAdapterPosition(i)!!.itemView

    /**
     * Reads every adapter position, so it relies on all rows being bound at once; rows only proves
     * this for the last one.
     */
    private fun RecyclerView.texts(id: Int) = (0 until adapter!!.itemCount).map { row(it).findViewById<TextView>(id).text.toString() }

    /**
     * member(2, "Ann") gives customerId 2, customerCode "C2", customerName "Ann" and imGroupId
     * "g2", which later show up as member_id "2" and group_id "g2" in the profile intent.
     */
    private fun member(id: Int, name: String) = mapOf("customerId" to id, "customerCode" to "C$id", "customerName" to name, "imGroupId" to "g$id")

    /**
     * Waits until the adapter holds exactly n items and the last one is bound; n of 0 would look
     * up position -1, so empty lists are awaited through itemCount instead.
     */
    private fun RecyclerView.rows(n: Int) = waitFor("$n rows") { adapter?.itemCount == n && findViewHolderForAdapterPosition(n - 1) != null }


    @Test
    fun myTeams_listsTheDoctorsTeams_andARowOpensTheAdvisorTeamByItsId_showingThatTeamsDoctors() {
        // doctor_id 5 is expected back later as the doctor_id form field of the team list request.
        AppVm.user.value = User(doctor_id = 5)
        // Only team 22 gets a doctor list answer, because only its row is tapped; the request path
        // carries that team id.
        serve(mapOf("POST /api/fdt/list" to mapOf("pages" to 1, "records" to listOf(
            mapOf("fdt_id" to 21, "cst_id" to 31, "team_name" to "Heart team"), mapOf("fdt_id" to 22, "team_name" to "Sleep team"))),
            "GET /new/api/doctorGroup/doctorList/22/1" to listOf(mapOf("doctorId" to 3, "doctorName" to "Dr Sleep", "tags" to emptyList<Any>()))))
        // is_service false selects the team list; serviceTeams passes true and gets a different
        // title and endpoint.
        val a = start(FdtListActivity::class.java, intent(FdtListActivity::class.java).putExtra("is_service", false))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) // autoRefresh animates before it loads
        assertEquals("我的团队", a.titleBar().title.toString())
        val list = a.findViewById<RecyclerView>(H.id.recyclerView)
        list.rows(2)
        assertEquals(listOf("Heart team", "Sleep team"), (0..1).map {
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<android.widget.TextView>(H.id.tv_title).text.toString() })
        val sent = requestsTo("/api/fdt/list").single().form
        // The first load asks for page 1 and sends the signed-in doctor's id, each as a single
        // form value.
        assertEquals(listOf(listOf("1"), listOf("5")), listOf(sent["page"], sent["doctor_id"]))
        // Row 1 is Sleep team, so the intent must carry its fdt_id as the string "22" even though
        // the answer gave a number.
        tap(list.findViewHolderForAdapterPosition(1)!!.itemView)
        // The container is started from the application context, so its intent is taken from the
        // app shadow rather than from the activity's.
        val next = app.nextStartedActivity
        assertEquals(listOf("健康顾问团队", FdtFragment::class.java.name), listOf(next.getStringExtra("title"), next.getStringExtra("fragment")))
        val args = next.getBundleExtra("fragBundles")!!
        assertEquals(listOf("22", false), listOf(args.getString("fdt_id"), args.getBoolean("is_service")))
        // the team's own doctors are asked for by its id and shown
        val doctors = start(FragContainerActivity::class.java, next).findViewById<RecyclerView>(H.id.rvFtd)
        // The captured intent is started as is, so the container builds FdtFragment from the
        // fragBundles that were just checked.
        doctors.rows(1)
        assertEquals(listOf("Dr Sleep"), doctors.texts(H.id.tvName))
    }

    /** Pulls up for the next page as a user does at the list's bottom. */
    private fun loadMore(refresh: SmartRefreshLayout) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) // the last load's footer closes first
        // autoLoadMore triggers the same load as a user's pull, and the two seconds that follow
        // let the footer and the page request run before the caller counts rows.
        refresh.autoLoadMore()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    /** After a load-more: the footer has finished and a further pull asks no page past the last. */
    private fun pagesAsked(refresh: SmartRefreshLayout, path: String): List<String> {
        // Lets the last footer close; the state check then shows the layout is idle, so the next
        // pull is not swallowed by a load still running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(RefreshState.None, refresh.state)
        // This pull comes after the last page has arrived, so a list that respects the pages count
        // sends no further request.
        loadMore(refresh)
        // Real time for a request that should not exist to reach the recorded list from its
        // network thread before the list is read.
        Thread.sleep(500)
        // Returns the page field of every request in order; with pages 3 a correct list yields 1,
        // 2, 3 and nothing more.
        return requestsTo(path).map { it.form["page"]!!.single() }
    }

    @Test
    fun myTeams_pullingUpLoadsTheNextPage_upToTheLast() {
        AppVm.user.value = User(doctor_id = 5)
        // Every page answers the same single record with pages 3, so the row count grows by one
        // per page: 1, then 2, then 3.
        serve(mapOf("POST /api/fdt/list" to mapOf("pages" to 3, "records" to listOf(mapOf("fdt_id" to 21, "team_name" to "Heart team")))))
        val a = start(FdtListActivity::class.java, intent(FdtListActivity::class.java).putExtra("is_service", false))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val list = a.findViewById<RecyclerView>(H.id.recyclerView)
        list.rows(1)
        val refresh = a.findViewById<SmartRefreshLayout>(H.id.smartRefresh)
        // Each pull must add exactly one row before the next pull, and waiting on the count keeps
        // the pulls from overlapping.
        loadMore(refresh)
        list.rows(2)
        loadMore(refresh)
        list.rows(3)
        assertEquals(listOf("1", "2", "3"), pagesAsked(refresh, "/api/fdt/list"))
    }

    @Test
    fun serviceTeams_askTheServiceList_andAnEmptyAnswerShowsTheEmptyState() {
        // pages 0 with no records makes an empty service list, which must bring up the empty text
        // and no rows.
        serve(mapOf("POST /api/cst/list" to mapOf("pages" to 0, "records" to emptyList<Any>())))
        // is_service true switches both the title and the endpoint to the service list.
        val a = start(FdtListActivity::class.java, intent(FdtListActivity::class.java).putExtra("is_service", true))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("客服团队", a.titleBar().title.toString())
        // The empty state is the loading view carrying the empty text, made visible once the empty
        // answer arrives.
        waitFor("the empty state") { a.findViewById<View>(H.id.loading).withText("暂无数据")?.visibility == View.VISIBLE }
        // single() also fails if the screen asked more than once.
        assertNotNull(requestsTo("/api/cst/list").single())
    }

    @Test
    fun serviceMembers_openFromTheServiceRecordsIcon_listTheServiceMembers_andARowOpensTheProfileAsService() {
        // The service member list asks customerList ending in 0, and the plain member list in the
        // search test asks the one ending in 1.
        serve(mapOf("GET /new/api/doctorGroup/customerList/0" to listOf(member(1, "Bo"), member(2, "Ann"))))
        // the push route of RouterUtil
        FragContainerActivity.start("服务记录", ServiceRecordFragment::class.java.name, null, "会员列表", MemberServiceFragment::class.java.name, true)
        // The first container shows the service records; its right title icon opens a second
        // container holding the member list named in the last arguments, and each container() call
        // consumes one started intent.
        tap(container().titleBar().rightImageView())
        val host = container()
        assertEquals("会员列表", host.titleBar().title.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) // autoRefresh animates before it loads
        val list = host.findViewById<RecyclerView>(H.id.recyclerView)
        list.rows(2)
        // Rows are sorted by initial: the answer gives Bo before Ann, the screen shows Ann before
        // Bo, each with its letter index.
        assertEquals(listOf("Ann", "Bo"), list.texts(com.garvefen.roommeet.R.id.tvName))
        assertEquals(listOf("A", "B"), list.texts(H.id.tvIndex))
        // Row 1 is Bo, customerId 1 and imGroupId g1, which the intent must carry along with both
        // flags set to true.
        tap(list.row(1))
        val next = shadowOf(host).nextStartedActivity
        assertEquals(MemberHealthActivity::class.java.name, next.component!!.className)
        assertEquals(listOf("1", "g1", true, true), listOf(next.getStringExtra("member_id"), next.getStringExtra("group_id"),
            next.getBooleanExtra("is_show_send_msg_btn", false), next.getBooleanExtra("is_service", false)))
    }

    @Test
    fun serviceMembers_withoutAName_areListedUnderHash_withAnEmptyName() {
        // The second member has no customerName key and the third has an empty one; both must show
        // an empty name and sort under # after the lettered rows.
        serve(mapOf("GET /new/api/doctorGroup/customerList/0" to listOf(member(1, "Bo"),
            mapOf("customerId" to 2, "customerCode" to "C2", "imGroupId" to "g2"), member(3, ""))))
        FragContainerActivity.start("会员列表", MemberServiceFragment::class.java.name)
        val host = container()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val list = host.findViewById<RecyclerView>(H.id.recyclerView)
        list.rows(3)
        assertEquals(listOf("Bo", "", ""), list.texts(com.garvefen.roommeet.R.id.tvName))
        assertEquals(listOf("B", "#", "#"), list.texts(H.id.tvIndex))
    }

    @Test
    fun search_narrowsTheMemberListByNameOrNumber_showsNothingWithoutAMatch_andARowOpensTheProfile() {
        // Members 1 and 12 share a first character and code C12 contains C1, so each key below
        // picks a different subset: 李 gives C1 and C12, C12 gives only C12, and 张 gives none.
        serve(mapOf("GET /new/api/doctorGroup/customerList/1" to listOf(member(1, "李一"), member(2, "王二"), member(12, "李十二"))))
        FragContainerActivity.start("会员列表", MemberFragment::class.java.name)
        val host = container()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        host.findViewById<RecyclerView>(H.id.recyclerView).rows(3)
        // The search box starts SearchActivity from the host, so its intent is popped from the
        // host's shadow and started by hand.
        tap(host.findViewById(H.id.slSearch))
        val s = start(SearchActivity::class.java, shadowOf(host).nextStartedActivity)
        val list = s.findViewById<RecyclerView>(H.id.rvSearch)
        // Sets the key and waits for n rows, or for an empty adapter when n is 0 because rows
        // cannot wait on position -1, then returns each row's member-number text.
        fun search(key: String, n: Int): List<String> {
            s.findViewById<EditText>(H.id.etSearch).setText(key)
            if (n > 0) list.rows(n) else waitFor("no rows") { list.adapter?.itemCount == 0 }
            return list.texts(H.id.tv_id_num)
        }
        // Matches are told apart by the labelled customerCode each row shows.
        assertEquals(listOf("会员号：C1", "会员号：C12"), search("李", 2))
        assertEquals(listOf("会员号：C12"), search("C12", 1))
        assertEquals(emptyList<String>(), search("张", 0))
        // 王 leaves member 2 alone at row 0; opening it from the search passes is_service false.
        search("王", 1)
        tap(list.row(0))
        val next = shadowOf(s).nextStartedActivity
        assertEquals(MemberHealthActivity::class.java.name, next.component!!.className)
        assertEquals(listOf("2", "g2", false), listOf(next.getStringExtra("member_id"), next.getStringExtra("group_id"),
            next.getBooleanExtra("is_service", true)))
    }

    /**
     * Answers every request the profile makes; each service name becomes an item whose serviceId
     * counts from 40, so two names give ids 40 and 41, which the web page tests find in the url.
     */
    private fun profileData(vararg services: String) = mapOf(
        "POST /api/team/member-info" to mapOf("customer_name" to "李一", "card_name" to "金卡", "customer_code" to "C1",
            "gender" to 2, "tags" to emptyList<Any>()),
        "POST /api/customer/item" to services.mapIndexed { i, name -> mapOf("serviceId" to 40 + i, "serviceName" to name) },
        "POST /api/customer/health-info" to mapOf("name" to "李一", "gender" to "女", "age" to 30),
        "GET /new/api/doctorGroup/doctorList/1/1" to emptyList<Any>())

    /** The profile as the member list opens it. */
    private fun profile(): MemberHealthActivity {
        // Sets the doctor the profile is opened for; member_id 1 and group_id g1 match the ids the
        // profile tests check in requests and intents.
        AppVm.user.value = User(doctor_id = 5)
        return start(MemberHealthActivity::class.java, intent(MemberHealthActivity::class.java).putExtra("member_id", "1")
            .putExtra("group_id", "g1").putExtra("is_show_send_msg_btn", true).putExtra("is_service", false))
    }

    @Test
    fun profile_showsCardServicesAndBasicRecord_andItsMessageButtonOpensTheChat() {
        // Three services are answered, but the menu is checked for three cells: a fixed first
        // cell, the first service and a more cell.
        serve(profileData("体检报告", "营养指导", "运动指导"))
        val p = profile()
        waitFor("the card") { p.findViewById<TextView>(H.id.tvName).text == "李一" }
        // The card number is shown as NO. followed by customer_code.
        assertEquals(listOf("金卡", "NO.C1"), listOf(H.id.tvCardName, H.id.tv_card_num).map { p.findViewById<TextView>(it).text.toString() })
        val items = p.findViewById<RecyclerView>(H.id.rvItems)
        items.rows(3)
        assertEquals(listOf("健康档案", "体检报告", "更多>"), items.texts(H.id.tvItem))
        val doc = p.findViewById<RecyclerView>(H.id.rvDoc)
        // Waits for at least three record rows and compares only the first three key and value
        // pairs, so any further rows do not matter.
        waitFor("the basic record") { (doc.adapter?.itemCount ?: 0) > 2 && doc.findViewHolderForAdapterPosition(2) != null }
        assertEquals(listOf("会员称呼", "性别", "年龄"), doc.texts(H.id.key).take(3))
        assertEquals(listOf("李一", "女", "30"), doc.texts(H.id.value).take(3))
        // The same member id 1 goes out under three different field names, one per endpoint.
        assertEquals(listOf(listOf("1"), listOf("1"), listOf("1")), listOf(requestsTo("/api/team/member-info").single().form["member_id"],
            requestsTo("/api/customer/item").single().form["customer_id"], requestsTo("/api/customer/health-info").single().form["id"]))
        // profile() sets is_show_send_msg_btn true, which is why this button is there to tap; the
        // chat intent passes both ids on with is_service false.
        tap(p.findViewById(H.id.tvSendMsg))
        val chat = shadowOf(p).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals(listOf("1", "g1", false), listOf(chat.getStringExtra("member_id"), chat.getStringExtra("group_id"),
            chat.getBooleanExtra("is_service", true)))
    }

    @Test
    fun profile_inServiceModeForADoctor_hidesTheServiceMenuAndAsksNoItems() {
        // No services are answered, so an items request would still succeed; the empty request
        // list shows that none was sent.
        serve(profileData())
        AppVm.user.value = User(doctor_id = 5)
        // Service mode with a doctor signed in, and neither group_id nor the send-button extra.
        val p = start(MemberHealthActivity::class.java, intent(MemberHealthActivity::class.java).putExtra("member_id", "1")
            .putExtra("is_service", true))
        waitFor("the card") { p.findViewById<TextView>(H.id.tvName).text == "李一" }
        assertEquals(View.GONE, p.findViewById<View>(H.id.llMenu).visibility)
        assertEquals(View.GONE, p.findViewById<View>(H.id.tvSendMsg).visibility)
        assertEquals(emptyList<Any>(), requestsTo("/api/customer/item"))
    }

    /**
     * Opens the health record the way the profile does: with one service answered, menu row 0
     * leads to the report screen, which is then started from the captured intent. The r.pdf path
     * is answered as well, for the file-opening test.
     */
    private fun report(data: Any): ReportActivity {
        serve(profileData("营养指导") + mapOf("POST /api/customer/customer-health-report" to data,
            "GET /files/r.pdf" to mapOf("\$body" to "PDF")))
        val p = profile()
        val items = p.findViewById<RecyclerView>(H.id.rvItems)
        // One service gives two menu cells, and row 0 must pass customer_id 1 on.
        items.rows(2)
        tap(items.row(0))
        val next = shadowOf(p).nextStartedActivity
        assertEquals("1", next.getStringExtra("customer_id"))
        return start(ReportActivity::class.java, next)
    }

    @Test
    fun healthRecord_listsReportsByKind_opensFilesAndImagesInTheViewers_andSummariesToTheHistory() {
        // Report file urls point at the local port, so opening a file asks for it through the same
        // answers serve set up.
        val files = "http://127.0.0.1:$port/files"
        // The first day has two summaries, one kind and two file entries, the first of which joins
        // a pdf url and a jpg url with a comma; the second day has only a date.
        val r = report(mapOf("list" to listOf(
            mapOf("bizDate" to "2026-12-01", "summaryList" to listOf("s1", "s2"), "list" to listOf(mapOf("bizType" to "血检", "list" to listOf(
                mapOf("reportFileName" to "血常规", "reportFileNameUrl" to "$files/r.pdf,$files/p.jpg"),
                mapOf("reportFileName" to "片子", "reportFileNameUrl" to "$files/x.png"))))),
            mapOf("bizDate" to "2026-11-01"))))
        val days = r.findViewById<RecyclerView>(H.id.rvReport)
        days.rows(2)
        // The report request sends the customer id as a JSON body, unlike the form fields of the
        // profile requests.
        assertEquals(listOf("""{"id":"1"}"""), requestsTo("/api/customer/customer-health-report").map { it.json })
        assertEquals(listOf("2026-12-01", "2026-11-01"), days.texts(H.id.tv_time))
        // Summaries are joined with a blank line: s1 and s2 give s1, two newlines, then s2.
        assertEquals("s1\n\ns2", days.row(0).findViewById<TextView>(H.id.tv_sammary_list).text.toString())
        val kind = days.row(0).findViewById<RecyclerView>(H.id.rv_type).row(0)
        assertEquals("血检", kind.findViewById<TextView>(H.id.tv_layer_ii_type).text.toString())
        val fileRows = kind.findViewById<RecyclerView>(H.id.rv_file)
        assertEquals(listOf("血常规", "片子"), fileRows.texts(H.id.tv_file_name))
        // Files and images of one kind are shown in two separate lists, rv_file and rv_img.
        assertEquals(1, kind.findViewById<RecyclerView>(H.id.rv_img).adapter!!.itemCount)
        // a file opens in the pdf viewer, an image in the image viewer
        app.grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        tap(fileRows.row(0).findViewById(H.id.tv_file_name))
        var pdf: Intent? = null
        // The viewer intent may come from the report activity or from the application context, so
        // whichever shadow holds it is kept.
        waitFor("the pdf viewer") { (shadowOf(r).nextStartedActivity ?: app.nextStartedActivity)?.also { pdf = it } != null }
        assertEquals(com.garvefen.common.act.PdfViewerActivity::class.java.name, pdf!!.component!!.className)
        tap(fileRows.row(1).findViewById(H.id.tv_file_name))
        // The image entry opens a dialog rather than an activity; find searches its window's views
        // for the image viewer popup.
        assertNotNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.find(ImageViewerPopupView::class.java))
        // Dismissed so that later taps reach the report list rather than the dialog.
        ShadowDialog.getLatestDialog().dismiss()
        // a day without reports leads to the summary history
        val zx = days.row(1).findViewById<TextView>(H.id.tv_zx)
        // The summary history link shows on the day with no report kinds and stays hidden on the
        // day that has them.
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(zx.visibility, days.row(0).findViewById<View>(H.id.tv_zx).visibility))
        // A nonzero width shows the link was really laid out and not only marked visible.
        assertEquals(true, zx.width > 0 && zx.text.isNotEmpty())
        tap(zx)
        val history = shadowOf(r).nextStartedActivity
        assertEquals(SummaryHistoryActivity::class.java.name, history.component!!.className)
        start(SummaryHistoryActivity::class.java, history)
        // The history screen asks for summaries by group id g1, passed on from the profile through
        // the report screen.
        waitFor("the member's summaries asked for") { requestsTo("/api/chat/summary-list").isNotEmpty() }
        assertEquals(listOf("g1"), requestsTo("/api/chat/summary-list").first().form["group_id"])
    }

    @Test
    fun healthRecord_withoutReports_showsTheEmptyState() {
        // An empty list answer must show the empty layout while its image stays hidden.
        val r = report(mapOf("list" to emptyList<Any>()))
        waitFor("the empty state") { r.findViewById<View>(H.id.ll_empty).visibility == View.VISIBLE }
        assertEquals(View.GONE, r.findViewById<View>(H.id.iv_empty_img).visibility)
    }

    /**
     * Depth-first search for the first view of the given class: the view itself, then each child
     * in order; null when none matches.
     */
    private fun View.find(cls: Class<*>): View? = when {
        cls.isInstance(this) -> this
        this is android.view.ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(cls) }
        else -> null
    }

    @Test
    fun servicePages_openTheWebPageOfTheService_fromTheProfileAndFromItsMorePopup() {
        // Services in this order get ids 40, 41 and 42, and the third is the check-up report
        // service.
        serve(profileData("营养指导", "运动指导", "体检报告"))
        val p = profile()
        val items = p.findViewById<RecyclerView>(H.id.rvItems)
        items.rows(3)
        // Row 1 is the first service, which opens a web page whose url ends in customer id 1 and
        // service id 40.
        tap(items.row(1))
        var web = shadowOf(p).nextStartedActivity
        assertEquals(WebActivity::class.java.name, web.component!!.className)
        assertEquals("营养指导", web.getStringExtra("title"))
        assertEquals(true, web.getStringExtra("url")!!.endsWith("/customer-service/?customer_id=1&service_id=40"))
        // the popup holds all services
        tap(items.row(2))
        // Row 2, the more cell, opens a dialog listing every service in answer order.
        val pop = ShadowDialog.getLatestDialog().window!!.decorView.findViewById<RecyclerView>(H.id.rvProfits)
        pop.rows(3)
        assertEquals(listOf("营养指导", "运动指导", "体检报告"), pop.texts(H.id.tvItem))
        // Picking the second service in the popup opens its web page with service id 41.
        tap(pop.row(1))
        web = shadowOf(p).nextStartedActivity
        assertEquals(listOf("运动指导", true), listOf(web.getStringExtra("title"),
            web.getStringExtra("url")!!.endsWith("/customer-service/?customer_id=1&service_id=41")))
        // Started from that intent, the web screen shows the service name in its own title view.
        val w = start(WebActivity::class.java, web)
        assertEquals("运动指导", w.findViewById<TextView>(H.id.tvWebTitle).text.toString())
        // the check-up report service is the health record
        tap(pop.row(2))
        // The report service in the popup leads to the health record instead of a web page,
        // carrying both the customer and group ids.
        val record = shadowOf(p).nextStartedActivity
        assertEquals(listOf(ReportActivity::class.java.name, "1", "g1"), listOf(record.component!!.className,
            record.getStringExtra("customer_id"), record.getStringExtra("group_id")))
    }

    /**
     * Opens find-a-doctor as FdtActivity.start would, with type 2 in fragBundles; answers in data
     * replace the empty first list because the right-hand map wins in plus.
     */
    private fun findDoctor(data: Map<String, Any?>): FdtActivity {
        // Cleared so an earlier test's config cannot supply the title options; the DOCTOR_TITLE
        // answer lists the one title the tests pick.
        AppVm.configCode.value = null
        serve(mapOf("POST /api/doctor/list/type" to mapOf("pages" to 1, "records" to emptyList<Any>()),
            "GET /api/department/tree" to listOf(mapOf("id" to 1, "name" to "内科", "children" to listOf(
                mapOf("id" to 0, "name" to "不限"), mapOf("id" to 11, "name" to "心内科")))),
            "GET /api/location/tree" to listOf(mapOf("code" to 31, "name" to "上海", "children" to listOf(mapOf("code" to 3101, "name" to "浦东")))),
            "POST /api/config/code/get" to mapOf("DOCTOR_TITLE" to listOf(mapOf("code_label" to "主任医师", "code_value" to 3)))) + data)
        // as FdtActivity.start opens it
        val bundle = android.os.Bundle().apply { putInt("type", 2) }
        // Only fragBundles is set, and its type 2 must come back in every doctor list request.
        return start(FdtActivity::class.java, intent(FdtActivity::class.java).putExtra("fragBundles", bundle))
    }

    @Test
    fun findDoctor_showsTheFirstList_thenByDepartmentRegionAndTitle_listsTheDoctors_andARowOpensTheDoctor() {
        // The first list, from list/type, shows Li; every filter choice after that goes to
        // list/select, which answers Wang.
        val a = findDoctor(mapOf("POST /api/doctor/list/select" to mapOf("pages" to 1, "records" to listOf(mapOf("doctor_id" to 7,
            "doctor_name" to "Wang", "title" to "主任医师", "department" to "心内科", "tags" to listOf("a")))),
            "POST /api/doctor/list/type" to mapOf("pages" to 1, "records" to listOf(mapOf("doctor_id" to 6, "doctor_name" to "Li", "tags" to emptyList<Any>())))))
        a.findViewById<RecyclerView>(H.id.rvFtd).rows(1)
        assertEquals(listOf("Li"), a.findViewById<RecyclerView>(H.id.rvFtd).texts(H.id.tvName))
        tap(a.findViewById(H.id.ll_department))
        assertEquals(View.VISIBLE, a.findViewById<View>(H.id.ll_department_list).visibility)
        val right = a.findViewById<RecyclerView>(H.id.rv_department_rght)
        right.rows(2)
        // Right-hand row 0 is the unlimited choice with id 0, so row 1 is id 11; picking it fills
        // the label and closes the panel.
        tap(right.row(1))
        assertEquals(listOf("心内科", View.GONE), listOf(a.findViewById<TextView>(H.id.tv_department).text.toString(),
            a.findViewById<View>(H.id.ll_department_list).visibility))
        tap(a.findViewById(H.id.ll_location))
        val location = a.findViewById<RecyclerView>(H.id.rv_location_rght)
        location.rows(1)
        // The only region is code 3101.
        tap(location.row(0))
        tap(a.findViewById(H.id.ll_title))
        val titles = a.findViewById<RecyclerView>(H.id.rv_title)
        titles.rows(1)
        // The only title has code_value 3.
        tap(titles.row(0))
        // Each of the three choices starts a search; the last request carries all three filters
        // together, each as a single value, on page 1.
        waitFor("three searches") { requestsTo("/api/doctor/list/select").size == 3 }
        val sent = requestsTo("/api/doctor/list/select").last().form
        assertEquals(listOf("2", "11", "3101", "3", "1"), listOf("type", "department", "location", "title", "page").map { sent[it]!!.single() })
        assertEquals(listOf("2"), requestsTo("/api/doctor/list/type").first().form["type"])
        val list = a.findViewById<RecyclerView>(H.id.rvFtd)
        list.rows(1)
        assertEquals("Wang", list.row(0).findViewById<TextView>(H.id.tvName).text.toString())
        tap(list.row(0))
        // The doctor's id arrives as a long extra, and the default of -1 makes a missing extra
        // fail.
        assertEquals(7L, shadowOf(a).nextStartedActivity.getLongExtra("doctorId", -1))
    }

    @Test
    fun findDoctor_aSearchWithoutMatch_showsTheEmptyState() {
        // The search gets pages 0 with no records, while the first list from list/type stays at
        // the empty default.
        val a = findDoctor(mapOf("POST /api/doctor/list/select" to mapOf("pages" to 0, "records" to emptyList<Any>())))
        a.findViewById<EditText>(H.id.et_search).setText("Li")
        tap(a.findViewById(H.id.tv_search))
        waitFor("the empty state") { a.findViewById<View>(H.id.rl_empty).visibility == View.VISIBLE }
        // The typed text goes out as the search field of a single request.
        assertEquals(listOf("Li"), requestsTo("/api/doctor/list/select").single().form["search"])
    }

    @Test
    fun findDoctor_pullingUpAfterASearchLoadsTheNextPage_upToTheLast() {
        // pages 2 with one record per page: one row after the search, two after one pull, and a
        // further pull must ask nothing past page 2.
        val a = findDoctor(mapOf("POST /api/doctor/list/select" to mapOf("pages" to 2, "records" to listOf(mapOf("doctor_id" to 7,
            "doctor_name" to "Wang", "tags" to listOf("a"))))))
        a.findViewById<EditText>(H.id.et_search).setText("Wang")
        tap(a.findViewById(H.id.tv_search))
        val list = a.findViewById<RecyclerView>(H.id.rvFtd)
        list.rows(1)
        val refresh = a.findViewById<SmartRefreshLayout>(H.id.refresh)
        loadMore(refresh)
        list.rows(2)
        assertEquals(listOf("1", "2"), pagesAsked(refresh, "/api/doctor/list/select"))
    }
}
