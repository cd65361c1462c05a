/*
 * Walks a doctor through a term's course screens, and a member through check-in and plan, with the
 * backend answered by serve and the chat layer by RongRelay. setUp registers the member-list
 * route, resets RongRelay, connects the doctor with an issued token and lays down history before
 * any screen starts. Screens are then started from explicit intents or from the intent the
 * previous screen started, so each test follows the app's own navigation. Assertions read both the
 * views and the requests in standIn.requests, mostly after waitFor, since loads finish
 * asynchronously. closeScreens undoes the shared state: AppVm's user and doctor flag, the
 * GlobalParams lists and the singleton member list.
 */
package com.garvefen.common.course

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garvefen.common.R
import com.garvefen.common.act.ChatActivity
import com.garvefen.common.act.ChatRemarksActivity
import com.garvefen.common.course.act.ClassDataActivity
import com.garvefen.common.course.act.ClassNoticeActivity
import com.garvefen.common.course.act.ClassPublishPlanActivity
import com.garvefen.common.course.act.ClassSignInHistoryActivity
import com.garvefen.common.im.bean.ExtraInfo
import com.google.gson.Gson
import com.garvefen.common.course.act.ClassPlanActivity
import com.garvefen.common.course.act.ClassPublishNoticeActivity
import com.garvefen.common.course.act.ClassSendGroupMsgActivity
import com.garvefen.common.course.act.ClassSendGroupMsgChooseActivity
import com.garvefen.common.course.act.ClassSignInActivity
import com.garvefen.common.course.act.ClassStudentsInfoActivity
import com.garvefen.common.course.act.ClassStudentsListActivity
import com.garvefen.common.course.act.ClassTeamActivity
import com.garvefen.common.im.ImConnectListener
import com.garvefen.common.util.GlobalParams
import com.garvefen.common.vm.AppVm
import com.garvefen.common.vm.TermUserListVM
import com.garvefen.healthdoctor.act.TermActivity
import com.garvefen.standin.StandInTest
import com.jeremyliao.liveeventbus.LiveEventBus
import io.rong.imlib.RongIMClient
import io.rong.imlib.RongRelay
import io.rong.imlib.model.Conversation.ConversationType
import io.rong.message.TextMessage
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
import java.io.File
import java.time.Duration

/**
 * Plan, notice and check-in bubbles of a project chat, the term workspace and the course screens it opens: files, a notice, a group send, the team
 * and the roster with a member's detail; the member-side check-in and plan. TermActivity is started
 * from the intent its extras describe, as nothing in the app starts it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class CourseJobsTest : StandInTest() {
    /**
     * Every controller built by start, closed in closeScreens.
     */
    private val screens = mutableListOf<ActivityController<*>>()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Read when the test instance is built and written back in closeScreens, because setUp, the
     * chat helpers and the member-side test change them.
     */
    private val user = AppVm.user.value
    private val doctor = AppVm.isDoctor

    @After
    fun closeScreens() {
        screens.forEach { it.pause().stop().destroy() }
        AppVm.user.value = user
        AppVm.isDoctor = doctor
        // The notice and group-send flows fill these lists, and their entries would otherwise
        // carry into the next test.
        GlobalParams.pnIdList.clear()
        GlobalParams.gmIdList.clear()
        GlobalParams.gmImgList.clear()
        // the term's member list is a singleton the screens share: the next test loads its own
        TermUserListVM.projectDoctorTermCustomerData.value = null
    }

    /**
     * Adds the /api/ prefix so callers name paths without it.
     */
    private fun requestsTo(path: String) = standIn.requests.filter { it.path == "/api/$path" }

    private fun <T : Activity> start(cls: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(cls, intent).setup().also { screens += it }.get()

    private fun tap(view: View) {
        Thread.sleep(510) // click2 drops a second tap within 500 ms
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(510))
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Climbs from the view showing text to the nearest ancestor with a click listener, since the
     * label itself may not be the clickable view.
     */
    private fun tapText(root: View, text: String) {
        var row = root.withText(text)!!
        while (!row.hasOnClickListeners()) row = row.parent as View
        tap(row)
    }

    /**
     * Waits for exactly n items with the last one bound; call it before row so every index below n
     * has a view.
     */
    private fun RecyclerView.rows(n: Int) = waitFor("$n rows") { adapter?.itemCount == n && findViewHolderForAdapterPosition(n - 1) != null }

    /**
     * Only bound rows have a holder, which is why rows is called first.
     */
    private fun RecyclerView.row(i: Int) = findViewHolderForAdapterPosition(i)!!.itemView

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /**
     * Three members of term 5 and team 9, each with its own group; the third has show_type 1 and
     * the remark 老赵, which the lists show in place of its name.
     */
    private val members = listOf(
        mapOf("customerId" to 1, "customer_name" to "李四", "groupImId" to "TG1", "termId" to 5, "orderId" to 31, "teamId" to 9, "gender" to 2),
        mapOf("customerId" to 2, "customer_name" to "Ann", "groupImId" to "TG2", "termId" to 5, "orderId" to 32, "teamId" to 9),
        mapOf("customerId" to 3, "customer_name" to "赵一", "show_type" to 1, "remarks" to "老赵", "groupImId" to "TG3", "termId" to 5, "orderId" to 33, "teamId" to 9))

    /** The backend data, the doctor signed in to the IM stand-in, and [history] laid down in the store. */
    private fun setUp(data: Map<String, Any?> = emptyMap(), history: () -> Unit = {}) {
        // data is added after the default member route, so a test replaces that route by giving
        // the same key.
        serve(mapOf("POST /api/project/doctor/term/customer" to members) + data)
        RongRelay.reset()
        // The token is issued for id 88, the same doctor id as the User set below.
        RongIMClient.connect(RongRelay.issueToken("88"), ImConnectListener())
        AppVm.user.value = com.garvefen.common.bean.User(doctor_id = 88, doctor_name = "王医生")
        // history runs after the connect, so messages it delivers land in the connected doctor's
        // store.
        history()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The extras name term 5 (春季班) and team 9, matching the members' termId and teamId.
     */
    private fun openTerm(): TermActivity = start(TermActivity::class.java, Intent(app, TermActivity::class.java)
        .putExtra("termId", 5L).putExtra("termName", "春季班").putExtra("teamId", 9L))

    /**
     * True once the shared member list holds all three members.
     */
    private fun membersLoaded() = TermUserListVM.projectDoctorTermCustomerData.value?.size == 3

    /** The intent the workspace's button [id] starts, once the workspace has loaded the term's members. */
    private fun fromTerm(id: Int): Intent {
        val term = openTerm()
        // The button is tapped only after the members arrive, since screens such as the notice and
        // group send depend on that list.
        waitFor("the members") { membersLoaded() }
        tap(term.findViewById(id))
        return shadowOf(term).nextStartedActivity
    }

    /** A doctor's project chat with the member's group TG1, opened as TermActivity's rows and the roster open it. */
    private fun openProjectChat(data: Map<String, Any?>, vararg bubbles: Pair<String, String>): ChatActivity {
        // chatDetail ties the chat to order 31, which later requests send as order_id or as the
        // check-in id.
        setUp(data + ("POST /api/project/doctor/term/chatDetail" to
                mapOf("termId" to 5, "orderId" to 31, "customerId" to 1, "teamId" to 9, "termName" to "春季班"))) {
            val member = com.garvefen.common.im.bean.User(customer_name = "李四", customer_id = 1)
            bubbles.forEach { (type, desc) ->
                RongRelay.deliver(ConversationType.GROUP, "TG1", "1", TextMessage.obtain(desc).apply {
                    extra = Gson().toJson(ExtraInfo(member, group_name = "春季班", message_type = "text", term_id = 5, sub_type = type, sub_desc = desc)) })
            }
        }
        AppVm.connectData.value = 0
        // The same doctor as in setUp, now also with fdtId, saved and set as current before
        // ChatActivity starts.
        val user = com.garvefen.common.bean.User(doctor_id = 88, doctor_name = "王医生", fdtId = "3")
        AppVm.saveUser(user)
        AppVm.user.value = user
        val chat = start(ChatActivity::class.java, Intent(app, ChatActivity::class.java)
            .putExtra("group_id", "TG1").putExtra("member_id", "1").putExtra("term_id", 5L))
        // Waits for one list item per delivered bubble before any row is read.
        waitFor("the bubbles") { chat.chatVM.listData.value!!.size == bubbles.size }
        // orderId is filled from the chatDetail route; bubbles whose screens need it are tapped
        // only after that.
        waitFor("the term detail") { chat.orderId == 31L }
        return chat
    }

    private fun bubble(chat: ChatActivity, i: Int, id: Int): View {
        val list = chat.findViewById<RecyclerView>(R.id.recyclerView)
        // Only bound rows have a holder, so this waits for row i.
        waitFor("row $i") { list.findViewHolderForAdapterPosition(i) != null }
        return list.row(i).findViewById(id)
    }

    @Test
    fun planBubble_opensThePlanEditor_anEmptyPlanIsRefused_aWrittenOneIsSavedAndAnnouncedInTheChat() {
        val chat = openProjectChat(mapOf("POST /api/project/doctor/term/getPlan" to mapOf("termId" to 5),
            "POST /api/project/doctor/term/plan" to 1), "plan" to "为您定制了专属计划, 请点击查看")
        tap(bubble(chat, 0, R.id.tv_left_plan_desc))
        // The editor is opened for a result, which the chat later uses to send the announcement.
        val started = shadowOf(chat).nextStartedActivityForResult
        assertEquals(ClassPublishPlanActivity::class.java.name, started.intent.component!!.className)
        val editor = start(ClassPublishPlanActivity::class.java, started.intent)
        waitFor("the saved plan asked for") { requestsTo("project/doctor/term/getPlan").isNotEmpty() }
        // The saved plan is requested for term 5 and member 1, taken from the chat's extras.
        assertEquals(listOf(listOf("5"), listOf("1")), requestsTo("project/doctor/term/getPlan").single().form.let { listOf(it["term_id"], it["customer_id"]) })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, editor.findViewById<View>(R.id.et_content).visibility)

        // The title bar's right text saves; with the content empty it only toasts and sends
        // nothing.
        tap(editor.titleBar().rightTextView())
        assertEquals("请先填写计划内容", toast())
        assertTrue(requestsTo("project/doctor/term/plan").isEmpty())

        editor.findViewById<EditText>(R.id.et_content).setText("每天步行一小时")
        tap(editor.titleBar().rightTextView())
        waitFor("the plan saved") { editor.isFinishing }
        val form = requestsTo("project/doctor/term/plan").single().form
        // Order 31 comes from the chat's term detail, not from the intent.
        assertEquals(listOf("5", "31", "1", "每天步行一小时"), listOf("term_id", "order_id", "customer_id", "content").map { form[it]?.single() })

        // the chat announces the plan to the member's group
        shadowOf(chat).receiveResult(started.intent, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
        // receiveResult hands the editor's result code and intent back to the chat, which then
        // sends through RongRelay, so the test waits for the send.
        waitFor("the plan message") { RongRelay.sent().isNotEmpty() }
        val sent = RongRelay.sent().single()
        assertEquals("TG1", sent.targetId)
        // The announcement's extra carries the same sub_type and text as the plan bubble.
        val info = Gson().fromJson((sent.content() as TextMessage).extra, ExtraInfo::class.java)
        assertEquals(listOf("plan", "为您定制了专属计划, 请点击查看"), listOf(info.sub_type, info.sub_desc))
    }

    @Test
    fun noticeBubble_opensTheTermsNotices() {
        // One page holding two records is all the notice list receives.
        val chat = openProjectChat(mapOf("POST /api/project/doctor/term/notice/list" to mapOf("pages" to 1,
            "records" to listOf(mapOf("id" to 1, "content" to "周六停课"), mapOf("id" to 2, "content" to "周日补课")))),
            "notice" to "发布公告")
        tap(bubble(chat, 0, R.id.ll_left_notice))
        val next = shadowOf(chat).nextStartedActivity
        assertEquals(ClassNoticeActivity::class.java.name, next.component!!.className)
        val notices = start(ClassNoticeActivity::class.java, next)
        val list = notices.findViewById<RecyclerView>(R.id.rv_list)
        list.rows(2)
        assertEquals(listOf("周六停课", "周日补课"), (0..1).map { text(list.row(it), R.id.tv_content) })
        // Notices are requested as JSON with term 5 and page 1.
        assertEquals("""{"id":5,"page":1}""", requestsTo("project/doctor/term/notice/list").single().json)
    }

    @Test
    fun checkInBubble_opensTheMembersCheckIns() {
        val chat = openProjectChat(mapOf("POST /api/project/doctor/zone/list" to mapOf("pages" to 1,
            "records" to listOf(mapOf("id" to 1, "content" to "走了八千步", "pub_time" to 1_772_000_000_000L)))),
            "sign_in" to "2026-03-01打卡")
        tap(bubble(chat, 0, R.id.tv_left_signin_content))
        val next = shadowOf(chat).nextStartedActivity
        assertEquals(ClassSignInHistoryActivity::class.java.name, next.component!!.className)
        val history = start(ClassSignInHistoryActivity::class.java, next)
        val list = history.findViewById<RecyclerView>(R.id.rv_list)
        list.rows(1)
        assertEquals("走了八千步", text(list.row(0), R.id.tv_content))
        // Check-ins are requested by order 31, not by term.
        assertEquals("""{"id":31,"page":1}""", requestsTo("project/doctor/zone/list").single().json)
    }

    @Test
    fun termWorkspace_listsTheMembersConversationsNewestFirst_opensAChat_andItsButtonsOpenTheCourseScreens() {
        // Delivers a text from member from into group, with an extra naming term 5.
        fun said(group: String, from: Long, text: String) = RongRelay.deliver(ConversationType.GROUP, group, "$from",
            TextMessage.obtain(text).apply { extra = Gson().toJson(ExtraInfo(com.garvefen.common.im.bean.User(customer_id = from),
                group_name = "春季班", message_type = "text", term_id = 5)) })
        setUp {
            said("TG1", 1, "早上好")
            // The pause gives TG2's messages a later time than TG1's, so TG2 sorts first.
            Thread.sleep(5)
            said("TG2", 2, "第一句")
            // Two messages give TG2 an unread count of 2 and the last text 血压120.
            said("TG2", 2, "血压120")
        }
        val term = openTerm()
        val list = term.findViewById<RecyclerView>(R.id.rv_list)
        list.rows(2)
        assertEquals(listOf("5"), requestsTo("project/doctor/term/customer").single().form["term_id"])
        // members without messages (TG3) are not listed; the newest conversation comes first with its unread count
        assertEquals(listOf("Ann", "李四"), (0..1).map { text(list.row(it), R.id.tvName) })
        assertEquals(listOf("血压120", "2"), listOf(text(list.row(0), R.id.tvMsg), text(list.row(0), R.id.tvNum)))
        // 李四's single message also shows a count badge.
        assertEquals(View.VISIBLE, list.row(1).findViewById<View>(R.id.tvNum).visibility)

        tap(list.row(0).findViewById(R.id.llUser))
        val chat = shadowOf(term).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        // The chat receives the row's group, member id and term.
        assertEquals(listOf("TG2", "2", 5L), listOf(chat.getStringExtra("group_id"), chat.getStringExtra("member_id"), chat.getLongExtra("term_id", 0)))

        // the action row: files (upload mode), team, roster and group send get the term's ids
        fun opened(id: Int): Intent { tap(term.findViewById(id)); return shadowOf(term).nextStartedActivity }
        opened(R.id.ll_term_data).let {
            assertEquals(ClassDataActivity::class.java.name, it.component!!.className)
            // The files screen opens in upload mode for term 5.
            assertEquals(listOf(true, 5L), listOf(it.getBooleanExtra("is_uploading", false), it.getLongExtra("termId", 0)))
        }
        // The team screen gets teamId 9 from the workspace's own extras.
        assertEquals(9L, opened(R.id.ll_term_team).getLongExtra("teamId", 0))
        assertEquals(ClassStudentsListActivity::class.java.name, opened(R.id.tv_term_user_list).component!!.className)
        assertEquals(ClassSendGroupMsgActivity::class.java.name, opened(R.id.ll_term_send_msgs).component!!.className)

        // deleting a row takes it off the list, and off the workspace opened again, until a new message in it
        tap(list.row(1).findViewById(R.id.tv_del))
        // Deleting 李四's row leaves only Ann.
        list.rows(1)
        assertEquals("Ann", text(list.row(0), R.id.tvName))
        // A new workspace also leaves out the deleted conversation, so the deletion outlives the
        // screen.
        val again = openTerm().findViewById<RecyclerView>(R.id.rv_list)
        again.rows(1)
        assertEquals("Ann", text(again.row(0), R.id.tvName))
        // A new message in TG1 brings its row back, and the next workspace lists two rows.
        said("TG1", 1, "又来了")
        openTerm().findViewById<RecyclerView>(R.id.rv_list).rows(2)
    }

    @Test
    fun termWorkspace_aFailedMemberLoadShowsTheError_andATapOnItLoadsAgain() {
        // The member route answers with code 99 and msg busy, which the workspace shows as a load
        // failure.
        setUp(mapOf("POST /api/project/doctor/term/customer" to mapOf("\$body" to mapOf("code" to 99, "msg" to "busy"))))
        val term = openTerm()
        // A lambda, so each call looks the view up again after the layout changes.
        val error = { term.window.decorView.withText("加载失败，点击重试") }
        waitFor("the error") { error()?.visibility == View.VISIBLE }
        tap(error()!!)
        // A tap on the error view sends the member request a second time.
        waitFor("the second load") { requestsTo("project/doctor/term/customer").size == 2 }
    }

    @Test
    fun files_listTheTermsFiles_andAPhotoIsUploadedAddedAndListed() {
        val list1 = listOf(mapOf("create_time" to "2026-03-01 10:00:00", "fileName" to "课表.pdf", "fileUrl" to "http://x/课表.pdf"))
        setUp(mapOf("POST /api/project/doctor/term/fileList" to list1, "POST /api/project/doctor/term/fileAdd" to mapOf("termId" to 5)))
        // The files screen is built from the workspace button's intent, so it gets the same extras
        // as in the workspace test.
        val files = start(ClassDataActivity::class.java, fromTerm(R.id.ll_term_data))
        // Two seconds of looper time let delayed refresh work run before the list is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val list = files.findViewById<RecyclerView>(R.id.rv_list)
        list.rows(1)
        // The time column shows the date part of create_time, including its trailing space.
        assertEquals(listOf("课表.pdf", "2026-03-01 "), listOf(text(list.row(0), R.id.tv_file_name), text(list.row(0), R.id.tv_time)))
        // The list is requested with term_id 5 and type 2.
        assertEquals(listOf(listOf("5"), listOf("2")), requestsTo("project/doctor/term/fileList").single().form.let { listOf(it["term_id"], it["type"]) })

        val photo = File(app.cacheDir, "notes.png").apply { writeBytes(byteArrayOf(4, 5)) }
        // A path posted under TypeUpload is how a picked photo reaches the screen, which uploads
        // the file, adds it to the term and reloads the list.
        LiveEventBus.get<Any>("TypeUpload").post(photo.absolutePath)
        waitFor("the file added and the list reloaded") { requestsTo("project/doctor/term/fileList").size == 2 }
        val add = requestsTo("project/doctor/term/fileAdd").single().form
        assertEquals(listOf("5", "notes.png"), listOf(add["term_id"]?.single(), add["file_name"]?.single()))
        assertTrue(add["file_path"]!!.single().endsWith("notes.png"))
        // The upload is a multipart request with a single part carrying the file name.
        assertEquals("notes.png", requestsTo("media/upload").single().parts.single().fileName)
    }

    @Test
    fun publishNotice_anEmptyOneIsRefused_aWrittenOneIsPushedAndAddressedToEveryMembersGroup() {
        setUp(mapOf("POST /api/project/doctor/term/noticePush" to 1))
        val term = openTerm()
        waitFor("the members") { membersLoaded() }
        tap(term.findViewById(R.id.ll_term_notice))
        val started = shadowOf(term).nextStartedActivityForResult
        val publish = start(ClassPublishNoticeActivity::class.java, started.intent)
        // The hint is built from the termName extra the workspace was opened with.
        assertEquals("向春季班发送公告", publish.findViewById<EditText>(R.id.et_content).hint.toString())

        tap(publish.titleBar().rightTextView())
        assertEquals("请先填写公告内容", toast())
        assertTrue(requestsTo("project/doctor/term/noticePush").isEmpty())

        // Leading and trailing spaces are trimmed before sending, as push_content shows.
        publish.findViewById<EditText>(R.id.et_content).setText(" 周六停课 ")
        tap(publish.titleBar().rightTextView())
        waitFor("the notice pushed") { publish.isFinishing }
        val form = requestsTo("project/doctor/term/noticePush").single().form
        assertEquals(listOf(listOf("5"), listOf("周六停课")), listOf(form["term_id"], form["push_content"]))

        // back on the workspace the notice goes out to each member's group
        shadowOf(term).receiveResult(started.intent, shadowOf(publish).resultCode, shadowOf(publish).resultIntent)
        // Runs the result handling on the workspace, which fills GlobalParams.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(5L, GlobalParams.pnTermId)
        // pnIdList holds every member's group, in this order, and pnTermId holds the term.
        assertEquals(listOf("TG2", "TG1", "TG3"), GlobalParams.pnIdList)
    }

    @Test
    fun publishNotice_whenTheMembersFailedToLoad_isAddressedToNoOne() {
        // A 500 with an empty body leaves the member list unloaded.
        setUp(mapOf("POST /api/project/doctor/term/customer" to mapOf("\$status" to 500, "\$body" to "")))
        val term = openTerm()
        waitFor("the members asked for") { requestsTo("project/doctor/term/customer").isNotEmpty() }
        tap(term.findViewById(R.id.ll_term_notice))
        val started = shadowOf(term).nextStartedActivityForResult
        // The result is handed back directly with a content extra, without opening the notice
        // editor.
        shadowOf(term).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("content", "周六停课"))
        shadowOf(Looper.getMainLooper()).idle()
        // With no members loaded, no group is addressed.
        assertTrue(GlobalParams.pnIdList.isEmpty())
    }

    @Test
    fun groupSend_needsTextOrImage_uploadsTheImage_andSendsToTheChosenMembers() {
        setUp(mapOf("POST /api/project/doctor/groupMsg" to 1))
        val send = start(ClassSendGroupMsgActivity::class.java, fromTerm(R.id.ll_term_send_msgs))
        tap(send.titleBar().rightTextView())
        assertEquals("群发内容与图片不能同时为空", toast())

        // a photo comes back from the camera screen under the "TypeUpload" key
        val photo = File(app.cacheDir, "class.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        LiveEventBus.get<Any>("TypeUpload").post(photo.absolutePath)
        // Idling lets the bus deliver the path to the open screen.
        shadowOf(Looper.getMainLooper()).idle()
        send.findViewById<EditText>(R.id.et_content).setText("今晚八点直播")
        tap(send.titleBar().rightTextView())
        // The image is uploaded first, and its served URL is in gmImgList before the chooser
        // opens.
        waitFor("the chooser") { GlobalParams.gmImgList.isNotEmpty() }
        val url = GlobalParams.gmImgList.single().url
        // The uploaded URL points at the local server and keeps the file name.
        assertTrue(url, url.startsWith("http://127.0.0.1:$port/") && url.endsWith("class.jpg"))
        val next = shadowOf(send).nextStartedActivityForResult.intent
        // The chooser gets the text and term as extras, with the image passed through GlobalParams
        // instead.
        assertEquals(listOf("今晚八点直播", 5L), listOf(next.getStringExtra("content"), next.getLongExtra("termId", 0)))

        val choose = start(ClassSendGroupMsgChooseActivity::class.java, next)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) // autoRefresh animates before it loads
        val list = choose.findViewById<RecyclerView>(R.id.recyclerView)
        list.rows(3)
        // All three members are offered, with the remark 老赵 shown for the third.
        assertEquals(listOf("Ann", "李四", "老赵"), (0..2).map { text(list.row(it), R.id.tvName) })
        tap(choose.findViewById(R.id.tv_send))
        assertEquals("请先选择发送人员", toast())
        // Sending with nobody chosen is refused before any request.
        assertTrue(requestsTo("project/doctor/groupMsg").isEmpty())

        // Selects row 1, 李四, whose group is TG1.
        tap(list.row(1))
        tap(choose.findViewById(R.id.tv_send))
        // The send waits for the confirm dialog, whose 发布 control is tapped to go ahead.
        tapText(ShadowDialog.getLatestDialog().window!!.decorView, "发布")
        waitFor("the group send") { choose.isFinishing }
        val form = requestsTo("project/doctor/groupMsg").single().form
        // send_type carries the doctor id 88, and group_ids lists the chosen groups in brackets.
        assertEquals(listOf("5", "88", "今晚八点直播", "[TG1]"), listOf("term_id", "send_type", "content", "group_ids").map { form[it]?.single() })
        assertTrue(form["imgs"]!!.single().contains(url))
        // gmIdList keeps the chosen groups after the send.
        assertEquals(listOf("TG1"), GlobalParams.gmIdList)
    }

    @Test
    fun team_listsTheTermTeamsDoctors() {
        setUp(mapOf("POST /api/project/doctor/team/doctor" to listOf(
            mapOf("doctor_id" to 7, "doctor_name" to "Wang", "title" to "主任", "department" to "心内", "tags" to listOf("高血压")))))
        val team = start(ClassTeamActivity::class.java, fromTerm(R.id.ll_term_team))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val list = team.findViewById<RecyclerView>(R.id.rv_list)
        list.rows(1)
        // The team is requested with teamId 9 from the workspace.
        assertEquals(listOf("9"), requestsTo("project/doctor/team/doctor").single().form["team_id"])
        // The part line puts two spaces before both the title and the department.
        assertEquals(listOf("Wang", "  主任  心内", "高血压"), listOf(R.id.tvName, R.id.tvPart, R.id.tv_area_tag_1).map { text(list.row(0), it) })
    }

    @Test
    fun roster_groupsByInitial_opensAMembersDetail_whoseRemarkIsSavedAndReloaded_andChatOpens_whoseDetailHasNoMessageButton() {
        setUp(mapOf("POST /api/team/member-info" to mapOf("customer_name" to "李四", "card_name" to "金卡", "customer_code" to "0001"),
            "POST /api/project/doctor/term/chatDetail" to mapOf("termId" to 5, "orderId" to 31, "customerId" to 1, "teamId" to 9, "termName" to "春季班"),
            "POST /api/project/doctor/term/customerDetail" to mapOf("showType" to 1, "remarks" to "小李", "teamName" to "春季团队"),
            "POST /api/project/doctor/term/customerRemarks" to mapOf("termId" to 5)))
        val roster = start(ClassStudentsListActivity::class.java, fromTerm(R.id.tv_term_user_list))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val list = roster.findViewById<RecyclerView>(R.id.recyclerView)
        list.rows(3)
        // Members are ordered by initial: Ann under A, then 李四 and 老赵 under L.
        assertEquals(listOf("A", "L", "L"), (0..2).map { text(list.row(it), R.id.tvIndex) })
        // The index letter shows only on the first row of each letter.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE), (0..2).map { list.row(it).findViewById<View>(R.id.tvIndex).visibility })

        tap(list.row(1))
        val next = shadowOf(roster).nextStartedActivity
        // Row 1 is 李四, so the detail gets member 1's term, order and group.
        assertEquals(listOf(1L, 5L, 31L, "TG1"), listOf(next.getLongExtra("customerId", 0), next.getLongExtra("termId", 0),
            next.getLongExtra("orderId", 0), next.getStringExtra("groupImId")))
        val info = start(ClassStudentsInfoActivity::class.java, next)
        // The remark comes from customerDetail, so this wait ends once that response is shown.
        waitFor("the detail") { text(info.window.decorView, R.id.tv_remarks) == "小李" }
        assertEquals(listOf("1"), requestsTo("team/member-info").single().form["member_id"])
        assertEquals("春季团队", text(info.window.decorView, R.id.tv_team_name))

        tap(info.findViewById(R.id.ll_remarks))
        val remarks = start(ChatRemarksActivity::class.java, shadowOf(info).nextStartedActivity)
        remarks.findViewById<EditText>(R.id.et_remarks).setText("李同学")
        tap(remarks.titleBar().rightTextView())
        waitFor("the remark saved") { remarks.isFinishing }
        val form = requestsTo("project/doctor/term/customerRemarks").single().form
        // The remark is saved with the order, the member, the new text and type 1.
        assertEquals(listOf("31", "1", "李同学", "1"), listOf("order_id", "customer_id", "remarks", "type").map { form[it]?.single() })
        // Saving the remark makes the detail request customerDetail again.
        waitFor("the detail reloaded") { requestsTo("project/doctor/term/customerDetail").size == 2 }

        assertEquals(View.VISIBLE, info.findViewById<View>(R.id.tv_send_msg).visibility)
        tap(info.findViewById(R.id.tv_send_msg))
        val chat = shadowOf(info).nextStartedActivity
        assertEquals(listOf("TG1", "1", 5L), listOf(chat.getStringExtra("group_id"), chat.getStringExtra("member_id"), chat.getLongExtra("term_id", 0)))
        // the chat's member entry opens the same detail without 发消息
        AppVm.connectData.value = 0
        AppVm.saveUser(AppVm.user.value!!)
        val opened = start(ChatActivity::class.java, chat)
        waitFor("the term detail") { opened.orderId == 31L }
        // rl_class_plan in the chat opens the member's detail.
        tap(opened.findViewById(R.id.rl_class_plan))
        val fromChat = start(ClassStudentsInfoActivity::class.java, shadowOf(opened).nextStartedActivity)
        // Opened from the chat, the detail hides the send-message button.
        assertEquals(View.GONE, fromChat.findViewById<View>(R.id.tv_send_msg).visibility)
    }

    @Test
    fun memberSide_checkInNeedsTextOrImage_andIsAdded_andThePlanIsShown() {
        // Switches to the member side; closeScreens restores the flag.
        AppVm.isDoctor = false
        setUp(mapOf("POST /api/project/term/zoneAdd" to mapOf("termId" to 5), "POST /api/project/term/plan" to mapOf("content" to "每天步行一小时")))
        val signIn = start(ClassSignInActivity::class.java, Intent(app, ClassSignInActivity::class.java)
            .putExtra("termId", 5L).putExtra("orderId", 31L))
        tap(signIn.findViewById(R.id.tv_sign_in))
        // Empty content with no image is refused before any request.
        assertEquals("内容与图片不能同时为空", toast())
        assertTrue(requestsTo("project/term/zoneAdd").isEmpty())
        signIn.findViewById<EditText>(R.id.et_content).setText("走了八千步")
        tap(signIn.findViewById(R.id.tv_sign_in))
        waitFor("the check-in") { signIn.isFinishing }
        val form = requestsTo("project/term/zoneAdd").single().form
        assertEquals(listOf("5", "31", "走了八千步"), listOf("term_id", "order_id", "content").map { form[it]?.single() })
        // The check-in's text is handed back to the caller in the result intent.
        assertEquals("走了八千步", shadowOf(signIn).resultIntent.getStringExtra("content"))

        // The plan screen reads term_id, not the termId the check-in uses.
        val plan = start(ClassPlanActivity::class.java, Intent(app, ClassPlanActivity::class.java).putExtra("term_id", 5L))
        waitFor("the plan") { text(plan.window.decorView, R.id.tv_content) == "每天步行一小时" }
        assertEquals(listOf("5"), requestsTo("project/term/plan").single().form["term_id"])
        assertEquals(View.VISIBLE, plan.findViewById<View>(R.id.tv_content).visibility)
    }

    @Test
    fun roster_listsAMemberWithoutANameOrRemark() {
        // Blanks member 2's name to check that a member with neither name nor remark is still
        // listed.
        setUp(mapOf("POST /api/project/doctor/term/customer" to members.map { if (it["customerId"] == 2) it + ("customer_name" to "") else it }))
        val roster = start(ClassStudentsListActivity::class.java, fromTerm(R.id.tv_term_user_list))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val list = roster.findViewById<RecyclerView>(R.id.recyclerView)
        list.rows(3)
        // The blank name sorts first and shows as empty text.
        assertEquals(listOf("", "李四", "老赵"), (0..2).map { text(list.row(it), R.id.tvName) })
        // Its first-letter badge is empty as well.
        assertEquals("", text(list.row(0), R.id.tvFirstName))
    }
}
