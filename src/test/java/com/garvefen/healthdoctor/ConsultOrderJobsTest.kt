/*
 * Drives the doctor's consult order screens under Robolectric, with doctor 7 logged in through
 * AppVm.user and the backend answered through serve. orders(state, rows) opens ZXOrderActivity for
 * one state and waits until the list holds that many rows, with the last one laid out. Tests then
 * click row views, follow the started intent with opened, and build that screen with start. The
 * server's recorded requests are read back with requestsTo to check their form, query or JSON
 * fields. After each test the screens are destroyed and AppVm's user and config are restored to
 * their values when the test instance was created.
 */
package com.garvefen.healthdoctor

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garvefen.common.act.MemberHealthActivity
import com.garvefen.common.bean.User
import com.garvefen.common.record.AmrAudioRecorder
import com.garvefen.common.vm.AppVm
import com.garvefen.healthdoctor.act.RefuseReasonActivity
import com.garvefen.healthdoctor.act.SendSummaryActivity
import com.garvefen.healthdoctor.act.ShowSummaryActivity
import com.garvefen.healthdoctor.act.ZXOrderActivity
import com.garvefen.healthdoctor.fragment.ZXOrderFragment
import com.garvefen.standin.StandInTest
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config as RobolectricConfig
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * Consult orders by state in ZXOrderActivity and what a row does: mark "can consult" and confirm a time with
 * a reminder, refuse with a reason, call the service line and open the member profile, write a
 * summary with a voice recording and view it.
 */
@RunWith(RobolectricTestRunner::class)
@RobolectricConfig(qualifiers = "h2400dp")
class ConsultOrderJobsTest : StandInTest() {
    /**
     * Every controller built by start; closeScreens tears them down.
     */
    private val screens = mutableListOf<ActivityController<*>>()
    /**
     * A getter, so the application is read at each use rather than when the instance is created.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * AppVm's values when the instance is created, put back after each test because logIn and the
     * config test change them.
     */
    private val user = AppVm.user.value
    private val config = AppVm.config.value

    /**
     * Each order's other ids follow from its id: appoint_id is 100 + id, customer_id is 30 + id
     * and im_group_id is 50 + id. So order 3 has appoint_id 103, and order 2 has customer 32 and
     * group 52.
     */
    private fun order(id: Long, title: String) = mapOf("id" to id, "appoint_id" to 100 + id, "doctor_id" to 7,
        "customer_id" to 30 + id, "im_group_id" to 50 + id, "title" to title, "customer_need" to "头痛", "service_status" to 1)

    /**
     * list_doctor answers with orders grouped by state: two to confirm, one being carried out,
     * none finished. The other two endpoints answer with empty lists.
     */
    private val orders = mapOf(
        "POST /api/appoint/list_doctor" to mapOf("confirm" to listOf(order(1, "张三"), order(2, "李四")),
            "exec" to listOf(order(3, "王五")), "finish" to emptyList<Any>()),
        "POST /api/appoint/list_doctor_type" to emptyList<Any>(),
        "POST /api/doctor/query-customers" to emptyList<Any>()
    )

    @Before
    fun logIn() {
        // Doctor 7 matches the served orders' doctor_id and is the id that list and action
        // requests must carry.
        AppVm.user.value = User(doctor_id = 7, doctor_name = "王医生")
    }

    @After
    fun closeScreens() {
        screens.forEach { it.pause().stop().destroy() }
        AppVm.user.value = user
        AppVm.config.value = config
    }

    private fun <T : Activity> start(cls: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(cls, intent).setup().also { screens += it }.get()

    private fun requestsTo(path: String) = standIn.requests.filter { it.path == path }

    /** The orders of a state as the home page opens them, with their rows laid out. */
    private fun orders(state: Int, rows: Int): ZXOrderActivity {
        val screen = start(ZXOrderActivity::class.java, Intent(app, ZXOrderActivity::class.java).putExtra("state", state))
        val list = screen.findViewById<RecyclerView>(R.id.rvData)
        // itemCount alone is not enough for row(), which needs a view holder; the last position
        // having one means every row is laid out. With 0 rows only the count is checked.
        waitFor("$rows rows") { list.adapter?.itemCount == rows && (rows == 0 || list.findViewHolderForAdapterPosition(rows - 1) != null) }
        return screen
    }

    /**
     * Only laid-out rows have a view holder, so the !! fails the test for any other position.
     */
    private fun Activity.row(i: Int) = findViewById<RecyclerView>(R.id.rvData).findViewHolderForAdapterPosition(i)!!.itemView

    /**
     * Takes the next intent this screen started and fails unless it targets cls.
     */
    private fun opened(host: Activity, cls: Class<*>): Intent {
        val next = shadowOf(host).nextStartedActivity
        assertEquals(cls.name, next.component!!.className)
        return next
    }

    /**
     * Opens the field's time picker and confirms it with its 确定 button, accepting whatever time
     * the picker shows.
     */
    private fun pickTime(field: View) {
        field.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        ShadowDialog.getLatestDialog().window!!.decorView.withText("确定")!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun ordersAreListedByStateForTheLoggedInDoctor() {
        serve(orders)
        // The waiting state shows the confirm group, and its type request carries status confirm.
        val waiting = orders(ZXOrderFragment.STATE_CODE_WAIT_CONFIRM, 2)
        assertEquals("待确认", waiting.titleBar().title.toString())
        assertEquals(listOf("张三", "李四"), (0..1).map { waiting.row(it).findViewById<TextView>(R.id.tvName).text.toString() })
        assertEquals(listOf("7"), requestsTo("/api/appoint/list_doctor").last().form["doctor_id"])
        assertEquals(listOf("confirm"), requestsTo("/api/appoint/list_doctor_type").last().form["status"])
        assertEquals(View.GONE, waiting.findViewById<View>(R.id.ll_empty).visibility)

        // The finish group is empty, so the empty view shows with its message.
        val done = orders(ZXOrderFragment.STATE_CODE_COMPLETE, 0)
        assertEquals(View.VISIBLE, done.findViewById<View>(R.id.ll_empty).visibility)
        assertEquals("您还没有已完成服务订单", done.findViewById<TextView>(R.id.tv_empty).text.toString())
    }

    @Test
    fun aWaitingOrderIsMarkedConsultableOnceAndConfirmedWithItsTimesAndReminder() {
        serve(orders + mapOf("POST /api/appoint/doctor/confirm" to "ok", "POST /api/appoint/doctor/time" to "ok"))
        val screen = orders(ZXOrderFragment.STATE_CODE_WAIT_CONFIRM, 2)
        val row = screen.row(0)

        // Two quick clicks must produce only one confirm request.
        row.findViewById<View>(R.id.tvCanAsk).performClick()
        row.findViewById<View>(R.id.tvCanAsk).performClick()
        waitFor("can consult") { requestsTo("/api/appoint/doctor/confirm").isNotEmpty() }
        // The pause gives any second request time to arrive before single() checks that there is
        // just one.
        Thread.sleep(200)
        val ask = requestsTo("/api/appoint/doctor/confirm").single()
        // Row 0 is order 1: appoint_id 101, doctor 7, id 1.
        assertEquals(listOf("101", "7", "1"), listOf("appoint_id", "doctor_id", "id").map { ask.form[it]!!.single() })

        // no times picked: refused
        row.findViewById<View>(R.id.tvConfirm).performClick()
        // No time has been picked yet, so confirming is refused with a toast and nothing is sent.
        assertEquals("请选择预约时间", toast())

        pickTime(row.findViewById(R.id.tvSubStartTime))
        pickTime(row.findViewById(R.id.tvSubEndTime))
        val from = row.findViewById<TextView>(R.id.tvSubStartTime).text.toString()
        // The picked time is shown with seconds fixed at 00, and this exact text must be sent as
        // from_time.
        assertTrue(from, from.matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:00")))
        // Turns the reminder on, which is sent as remind 1.
        row.findViewById<View>(R.id.llRemind).performClick()
        // The number of list reads so far, so the reload after confirming can be detected.
        val reads = requestsTo("/api/appoint/list_doctor").size
        row.findViewById<View>(R.id.tvConfirm).performClick()
        waitFor("the confirmed time") { requestsTo("/api/appoint/doctor/time").isNotEmpty() }
        // This confirmation carries its fields in the query string, unlike the form of the
        // can-consult call.
        val time = requestsTo("/api/appoint/doctor/time").single().query
        assertEquals(listOf("101", "7", "1", from, "1"),
            listOf("appoint_id", "doctor_id", "id", "from_time", "remind").map { time[it]!!.single() })
        assertEquals("提交成功", toast())
        // a second later the host reloads the list (here the stand-in answers with the same two orders)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        waitFor("the list read again") {
            requestsTo("/api/appoint/list_doctor").size > reads && screen.findViewById<RecyclerView>(R.id.rvData).adapter!!.itemCount == 2
        }
    }

    @Test
    fun refusingNeedsAReasonAndSendsIt() {
        serve(orders + mapOf("POST /api/appoint/summary/unFinish" to "ok"))
        // The exec group: one order, id 3 with appoint_id 103.
        val screen = orders(ZXOrderFragment.STATE_CODE_WAIT_EXE, 1)
        screen.row(0).findViewById<View>(R.id.tvRefuse).performClick()
        val intent = opened(screen, RefuseReasonActivity::class.java)
        // This row's refuse button passes reasonType 2; 0 would mean the extra was missing.
        assertEquals(2, intent.getIntExtra("reasonType", 0))
        val refuse = start(RefuseReasonActivity::class.java, intent)
        val send = refuse.titleBar().rightTextView()

        // An empty reason stops with a toast before any request is made.
        send.performClick()
        assertEquals("请输入拒绝原因", toast())
        assertTrue(requestsTo("/api/appoint/summary/unFinish").isEmpty())

        refuse.findViewById<EditText>(R.id.etReason).setText("时间冲突")
        send.performClick()
        waitFor("the refusal sent and the screen closed") { refuse.isFinishing }
        // The refusal is sent as a JSON body, so its fields are read from the parsed object rather
        // than a form.
        val body = JsonParser.parseString(requestsTo("/api/appoint/summary/unFinish").single().json).asJsonObject
        assertEquals(listOf("103", "7", "3", "时间冲突"),
            listOf("appoint_id", "doctor_id", "id", "summary_text").map { body[it].asString })
        assertEquals("提交成功", toast())
    }

    @Test
    fun aRefusalTheServerRejectsShowsItsMessageAndTheScreenStays() {
        // The answer here is a whole envelope with code 3 and a message, and the app is expected
        // to show that msg.
        serve(orders + mapOf("POST /api/appoint/summary/unFinish" to
            mapOf("\$body" to mapOf("code" to 3, "msg" to "订单已被会员取消", "data" to null))))
        val screen = orders(ZXOrderFragment.STATE_CODE_WAIT_EXE, 1)
        screen.row(0).findViewById<View>(R.id.tvRefuse).performClick()
        val refuse = start(RefuseReasonActivity::class.java, opened(screen, RefuseReasonActivity::class.java))
        refuse.findViewById<EditText>(R.id.etReason).setText("时间冲突")
        refuse.titleBar().rightTextView().performClick()
        waitFor("the server's message") { toast() == "订单已被会员取消" }
        // Waits and idles again so that any later toast or finish would show up before the final
        // checks.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("订单已被会员取消", toast())
        assertTrue(!refuse.isFinishing)
    }

    @Test
    fun aRowCallsTheServiceLineAndOpensTheMemberProfile() {
        // AppVm.getConfigInfov14 loads service_tel into AppVm.config, and the rows include it in
        // their phone text.
        serve(orders + mapOf("POST /api/config/info_v1_4" to mapOf("config" to mapOf("service_tel" to "400-800-1234"))))
        // With CALL_PHONE granted, the click on the number is not held up by a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        AppVm.getConfigInfov14()
        waitFor("the config") { AppVm.config.value?.service_tel == "400-800-1234" }
        val screen = orders(ZXOrderFragment.STATE_CODE_WAIT_CONFIRM, 2)
        // Row 1 is order 2, so the profile intent must carry customer 32 and group 52 as strings.
        val row = screen.row(1)
        val tel = row.findViewById<TextView>(R.id.tvTel).text.toString()
        assertTrue(tel, tel.contains("电话400-800-1234"))

        row.findViewById<View>(R.id.tvTel).performClick()
        val dial = shadowOf(app).nextStartedActivity
        // A dial intent with a tel: URI of the configured number.
        assertEquals(listOf(Intent.ACTION_DIAL, Uri.parse("tel:400-800-1234")), listOf(dial.action, dial.data))

        row.findViewById<View>(R.id.llHealthDoc).performClick()
        val profile = opened(screen, MemberHealthActivity::class.java)
        assertEquals(listOf("32", "52"), listOf(profile.getStringExtra("member_id"), profile.getStringExtra("group_id")))
        // The default is true, so reading false proves the extra was set.
        assertEquals(false, profile.getBooleanExtra("is_show_send_msg_btn", true))
    }

    @Test
    fun aSummaryWithAVoiceRecordingIsUploadedAndSent() {
        // The upload answers with the file URL, which the summary must then send as summary_audio.
        serve(orders + mapOf("POST /api/media/upload" to "http://127.0.0.1:$port/files/s.amr",
            "POST /api/appoint/summary/add-or-update" to "ok"))
        // Granted so the record button can start recording without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val screen = orders(ZXOrderFragment.STATE_CODE_WAIT_EXE, 1)
        screen.row(0).findViewById<View>(R.id.tvConfirm).performClick()
        val summary = start(SendSummaryActivity::class.java, opened(screen, SendSummaryActivity::class.java))
        val send = summary.titleBar().rightTextView()

        // neither text nor recording: refused
        send.performClick()
        assertEquals("请录入小结", toast())

        summary.findViewById<View>(R.id.ivRecord).performClick()
        assertTrue(AmrAudioRecorder.getInstance().isRecoding)
        // The recording lasts 1.5 seconds on the looper clock; the summary below carries
        // summary_audio_duration 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        // the system recorder writes the file; here the test does
        File(AmrAudioRecorder.getInstance().path).apply { parentFile!!.mkdirs() }.writeText("AMR")
        // The second click stops the recording and brings up the play control.
        summary.findViewById<View>(R.id.ivRecord).performClick()
        assertEquals(View.VISIBLE, summary.findViewById<View>(R.id.ivPlay).visibility)

        summary.findViewById<EditText>(R.id.etSuggest).setText("按时服药")
        send.performClick()
        waitFor("the summary sent and the screen closed") { summary.isFinishing }
        // The upload is multipart, and its file part carries the recording's file name.
        val recording = requestsTo("/api/media/upload").single().parts.single { it.name == "file" }
        assertEquals(File(AmrAudioRecorder.getInstance().path).name, recording.fileName)
        val body = JsonParser.parseString(requestsTo("/api/appoint/summary/add-or-update").single().json).asJsonObject
        // Order 3's ids, the text, the uploaded URL and the duration, all read as strings from the
        // JSON body.
        assertEquals(listOf("103", "7", "3", "按时服药", "http://127.0.0.1:$port/files/s.amr", "2"),
            listOf("appoint_id", "doctor_id", "id", "summary_text", "summary_audio", "summary_audio_duration")
                .map { body[it].asString })
    }

    @Test
    fun aDeletedRecordingTakesItsPlayAndDeleteControlsWithIt() {
        serve(orders)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val screen = orders(ZXOrderFragment.STATE_CODE_WAIT_EXE, 1)
        screen.row(0).findViewById<View>(R.id.tvConfirm).performClick()
        val summary = start(SendSummaryActivity::class.java, opened(screen, SendSummaryActivity::class.java))
        // Visibility of the delete button, play button and seek bar, which appear together after a
        // recording and hide together after a delete.
        fun shown() = listOf(R.id.ivDel, R.id.ivPlay, R.id.seekBar).map { summary.findViewById<View>(it).visibility }
        summary.findViewById<View>(R.id.ivRecord).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        summary.findViewById<View>(R.id.ivRecord).performClick()
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.VISIBLE), shown())

        summary.findViewById<View>(R.id.ivDel).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Deleting asks for confirmation in a dialog, and 确定 confirms it.
        ShadowDialog.getLatestDialog().window!!.decorView.withText("确定")!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(View.GONE, View.GONE, View.GONE), shown())
    }

    @Test
    fun aFinishedOrderShowsTheDoctorsOwnSummary() {
        // list_doctor now holds only a finished order 4, and the summary request answers with one
        // summary from doctor 8 and one from doctor 7.
        serve(orders + mapOf(
            "POST /api/appoint/list_doctor" to mapOf("finish" to listOf(order(4, "赵六"))),
            "POST /api/appoint/summary/get" to listOf(
                mapOf("doctor_id" to 8, "summary_text" to "另一位医生的小结"),
                mapOf("doctor_id" to 7, "summary_text" to "按时服药", "summary_audio" to "", "summary_audio_duration" to 65))))
        val screen = orders(ZXOrderFragment.STATE_CODE_COMPLETE, 1)
        screen.row(0).findViewById<View>(R.id.tvShowSummary).performClick()
        val intent = opened(screen, ShowSummaryActivity::class.java)
        val show = start(ShowSummaryActivity::class.java, intent)
        // The text shown is doctor 7's, so the other doctor's summary is passed over.
        waitFor("the summary") { show.findViewById<TextView>(R.id.tvSummary).text.toString() == "按时服药" }
        // Order 4's appoint_id 104 is what the summary request is keyed on.
        assertEquals(listOf("104"), requestsTo("/api/appoint/summary/get").single().form["appoint_id"])
        // A duration of 65 seconds shows as 01:05, after a 00:00 playing position.
        assertEquals("00:00/01:05", show.findViewById<TextView>(R.id.tvTime).text.toString())
    }
}
