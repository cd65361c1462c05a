/*
 * Drives MainActivityII and the screens it leads to under Robolectric, with a local HTTP server on
 * `port` giving the answer registered for each "METHOD path" key by `serve`, then checks views,
 * shared preferences, recorded requests and started intents. Each test seeds AppVm or sp state
 * first and then builds the screen, because the screen sends its requests while it is created and
 * resumed. `main()` records every controller it builds so `closeScreens` can tear the screens down
 * and reset the shared `AppVm.user`. Network answers arrive off the main thread, so tests wait on
 * conditions with `waitFor`, while posted UI work is flushed by idling the main looper.
 */
package com.garvefen.healthdoctor

import android.Manifest
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.garvefen.common.act.PdfViewerActivity
import com.garvefen.common.act.WebNewActivity
import com.garvefen.common.androidktx.core.putInt
import com.garvefen.common.androidktx.core.putString
import com.garvefen.common.androidktx.core.sp
import com.garvefen.common.base.FragContainerActivity
import com.garvefen.common.base.FragmentCommonActivity
import com.garvefen.common.bean.User
import com.garvefen.common.global.FileOpenUtil
import com.garvefen.common.record.AccAudioRecorder
import com.garvefen.common.vm.AppVm
import com.garvefen.common.vm.ArticleVM
import com.garvefen.healthdoctor.act.LoginActivity
import com.garvefen.healthdoctor.act.MainActivityII
import com.garvefen.healthdoctor.fragment.DoctorCommunityFragment
import com.garvefen.healthdoctor.fragment.ServiceRecordFragment
import com.garvefen.healthdoctor.fragment.ZiXunFragment
import com.garvefen.healthdoctor.record.RecordAudioFragment
import com.garvefen.standin.StandInTest
import com.google.gson.JsonParser
import io.rong.imlib.RongIMClient
import io.rong.imlib.RongIMClient.ConnectionStatusListener.ConnectionStatus
import com.jeremyliao.liveeventbus.LiveEventBus
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import com.qmuiteam.qmui.widget.tab.QMUITabSegment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import com.garvefen.common.R as CR

/**
 * What the main screen does itself: the workbench header and usage log, the profile refresh, the unread
 * counters, the update check, the meeting badge, push routing, the register form and the
 * file opener, and the audio recorder.
 */
@RunWith(RobolectricTestRunner::class)
class HomeJobsTest : StandInTest() {
    /**
     * Every controller built by a test, kept so teardown can walk each one through pause, stop and
     * destroy.
     */
    private val screens = mutableListOf<ActivityController<*>>()
    /**
     * Read on each use rather than stored, so it returns the application of the test that is
     * running.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @After
    fun closeScreens() {
        // Screens still resumed at the end of a test are stopped here, so their observers and
        // callbacks do not run into the next test.
        screens.forEach { it.pause().stop().destroy() }
        // AppVm.user is a shared static LiveData; without this reset the doctor set by one test
        // would still be there in the next.
        AppVm.user.value = null
    }

    /**
     * `setup()` takes the activity through create, start and resume, so everything the screen does
     * in onCreate and onResume has run before the caller gets the controller.
     */
    private fun main(intent: Intent = Intent(app, MainActivityII::class.java)) =
        Robolectric.buildActivity(MainActivityII::class.java, intent).setup().also { screens += it }

    /**
     * Matches the recorded requests by exact path only, so the HTTP method and the query string
     * play no part.
     */
    private fun requestsTo(path: String) = standIn.requests.filter { it.path == path }

    /**
     * Empties the queue of started activities, so a later `nextStartedActivity` can only see
     * intents started after this call.
     */
    private fun drainStarted() {
        // The loop body is empty because reading `nextStartedActivity` already removes the intent
        // from the queue.
        while (shadowOf(app).nextStartedActivity != null) Unit
    }

    // ToastUtils may put the text in the toast's own view
    private fun lastToast() = ShadowToast.getTextOfLatestToast()?.toString()?.ifEmpty { null }
        ?: ShadowToast.getLatestToast()?.view?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    @Test
    fun workbenchShowsGreetingAndFreshProfileLogsTheVisitAndKeepsUnreadCount() {
        // The statistics answer gives unReadTotal 5, the value this test later expects to find in
        // the preferences.
        serve(
            mapOf(
                "GET /api/greetings/doctor/get" to mapOf("content" to "今天也要加油"),
                "POST /api/doctor/self" to mapOf("doctor_id" to 7, "doctor_name" to "王医生"),
                "POST /api/log/add" to "ok",
                "GET /new/api/businessMessageLog/statistics" to mapOf("readTotal" to 4, "unReadTotal" to 5, "allTotal" to 9)
            )
        )
        // The held user has an old name, so the header can only show the fresh one if the screen
        // fetched doctor/self again; doctor_id 7 makes the counter key "7_intention_message_num".
        AppVm.user.value = User(doctor_id = 7, doctor_name = "旧名")
        // Starting the counter at 0 makes sure the later value of 5 can only come from this
        // screen's statistics answer.
        sp("chat_sp_group").putInt("7_intention_message_num", 0)
        val main = main().get()

        waitFor("the greeting") { main.findViewById<TextView>(R.id.tv_greetings).text.toString() == "今天也要加油" }
        // onResume fetched doctor/self and the header shows the fresh name
        waitFor("the fresh name") { main.findViewById<TextView>(R.id.tv_user_name).text.toString() == "王医生老师，您好！" }
        // The top header shows the same greeting as the main one.
        assertEquals("王医生老师，您好！", main.findViewById<TextView>(R.id.tv_user_name_top).text.toString())

        waitFor("the usage log") { requestsTo("/api/log/add").isNotEmpty() }
        // `single()` also checks that the usage log was posted just once during this start.
        val log = JsonParser.parseString(requestsTo("/api/log/add").single().json).asJsonObject
        // The account_id 7 comes from the doctor that doctor/self returned; the other three values
        // are the fixed fields that the log sends.
        assertEquals(listOf("login", 2, "3.1.4", 7L), listOf(log["app_action"].asString, log["app_source"].asInt,
            log["app_version"].asString, log["account_id"].asLong))

        // the unread total of the system messages is kept under this user's key
        waitFor("the unread count") { sp("chat_sp_group").getInt("7_intention_message_num", 0) == 5 }
    }

    @Test
    fun aLoggedInUserConnectsTheImWhileItIsNotConnected() {
        // The token endpoint answers with "im-7", which the screen hands to the IM client.
        serve(mapOf("POST /api/doctor/token/get" to "im-7"))
        AppVm.user.value = User(doctor_id = 7)
        AppVm.connectData.value = 2 // UNCONNECTED; 0 is CONNECTED
        // No tap is needed: building the screen with a logged-in user and an unconnected status
        // starts the token request.
        main()
        waitFor("the IM token") { requestsTo("/api/doctor/token/get").isNotEmpty() }
        // Reads the status from the RongIMClient singleton, so the wait ends once the SDK itself
        // reports CONNECTED.
        waitFor("the IM connection") { RongIMClient.getInstance().currentConnectionStatus == ConnectionStatus.CONNECTED }
    }

    /**
     * Version 3.2.0 is newer than the installed 3.1.4 that the usage log reports; `force` lists
     * the versions that must update, and the url points back to the local server so the download
     * shows up as a request to /files/new.apk.
     */
    private fun updateInfo(force: List<String>) = mapOf(
        "GET /api/apk/info" to mapOf("version" to "3.2.0", "update_info" to "修复问题", "forceUpdateVersionsList" to force,
            "url" to "http://127.0.0.1:$port/files/new.apk"),
        "GET /files/new.apk" to mapOf("\$body" to "APK")
    )

    /**
     * Waits for the latest dialog to be showing and to hold the update content view, so a dialog
     * without that view does not end the wait.
     */
    private fun waitForPopup(): android.app.Dialog {
        waitFor("the update popup") {
            ShadowDialog.getLatestDialog()?.let { it.isShowing && it.findViewById<TextView>(CR.id.tvContent) != null } == true
        }
        return ShadowDialog.getLatestDialog()
    }

    @Test
    fun optionalUpdateIsOfferedOnceADay() {
        // The force list holds only 3.0.0, which is not the installed 3.1.4, so this update can be
        // put off.
        serve(updateInfo(listOf("3.0.0")))
        // Resets doOnceInDay before the first start; the forced test stores today's date there
        // instead.
        sp().putString("doOnceInDay", "")
        main()
        val popup = waitForPopup()
        assertEquals("修复问题", popup.findViewById<TextView>(CR.id.tvContent).text.toString())
        assertEquals(View.VISIBLE, popup.findViewById<View>(CR.id.tvCancel).visibility)
        // The flag is set as soon as the check finds a newer version.
        assertTrue(sp("system_group").getBoolean("is_update", false))
        popup.findViewById<View>(CR.id.tvCancel).performClick()
        // The dismiss is posted, so the main looper has to run before the dialog reports that it
        // is closed.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(!popup.isShowing)

        // the same day, a second start asks again but prompts no more
        sp("system_group").edit().putBoolean("is_update", false).commit()
        main()
        waitFor("the second answer") { sp("system_group").getBoolean("is_update", false) }
        // The pause and the idle give the second start time to show a dialog; the latest dialog is
        // still the same one, so no new prompt appeared.
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowDialog.getLatestDialog() === popup)
    }

    @Test
    fun forcedUpdateCannotBeClosedAndDownloadsTheApk() {
        // The list holds 3.1.4, the installed version, so the update is forced.
        serve(updateInfo(listOf("3.1.3", "3.1.4")))
        // today's optional prompt is already done: a forced one shows all the same
        sp().putString("doOnceInDay", java.text.SimpleDateFormat("yyyy-MM-dd").format(java.util.Date()))
        main()
        val popup = waitForPopup()
        // Neither the cancel nor the close control is shown for a forced update.
        assertEquals(View.GONE, popup.findViewById<View>(CR.id.tvCancel).visibility)
        assertEquals(View.GONE, popup.findViewById<View>(CR.id.ivClose).visibility)
        // Even a click on the hidden cancel view leaves the dialog open.
        popup.findViewById<View>(CR.id.tvCancel).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(popup.isShowing)

        // Confirm starts the download of the url from the update answer.
        popup.findViewById<View>(CR.id.tvConfirm).performClick()
        waitFor("the downloaded apk") { popup.findViewById<ProgressBar>(CR.id.pb_update).progress == 30 }
        // The download request is sent once, and the confirm text is set back afterwards.
        assertEquals(1, requestsTo("/files/new.apk").size)
        assertEquals("更新", popup.findViewById<TextView>(CR.id.tvConfirm).text.toString())
    }

    @Test
    fun meetingBadgeShowsOnTheWorkbenchTabOnlyWhileAnotherTabIsOpen() {
        serve(mapOf("POST /api/doctor/self" to mapOf("doctor_id" to 7)))
        val main = main().get()
        // the count is kept under the id of the user that the screen's own refresh loads
        waitFor("the user") { AppVm.user.value?.doctor_id == 7L }
        // The badge is read from index 1, the workbench tab, which the main screen opens on.
        val tabs = main.findViewById<QMUITabSegment>(R.id.mBottomTabSegment)
        // the senders broadcast it; under Robolectric the bus's receiver sits on the first test's application
        val bus = LiveEventBus.get<Any>("RoomVideoMsg")
        // set after the meeting list's own resume, which clears the count
        sp("chat_sp_group").putInt("7_room_video_num", 3)

        // The workbench tab is selected, so a count of 3 still leaves its badge at 0.
        bus.post("")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, tabs.getSignCount(1))

        // Selecting tab 2 moves away from the workbench, so the next post may show the count
        // there.
        tabs.selectTab(2)
        shadowOf(Looper.getMainLooper()).idle()
        // The count is written again right before the post, so the badge has to read 3 from the
        // preferences at that moment.
        sp("chat_sp_group").putInt("7_room_video_num", 3)
        bus.post("")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3, tabs.getSignCount(1))

        // A count of 0 removes the badge again while the other tab stays open.
        sp("chat_sp_group").putInt("7_room_video_num", 0)
        bus.post("")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, tabs.getSignCount(1))
    }

    @Test
    fun pushOpensServiceOrConsultRecords() {
        serve(emptyMap())
        // Builds a deep-link intent whose query carries isFromPush and targetId.
        fun push(query: String) = Intent(app, MainActivityII::class.java)
            .setData(Uri.parse("cxhealth://app/doctorOpen?$query"))
        // The first case, with a null query, checks the push this screen was launched with
        // (targetId CST_9).
        val controller = main(push("isFromPush=true&targetId=CST_9"))
        // (push data, the records page opened or null)
        val cases = listOf(null to "服务记录", "isFromPush=true&targetId=GROUP_1" to "咨询记录",
            "isFromPush=true&targetId=PROJECT_2" to null, "isFromPush=false&targetId=GROUP_1" to null)
        for ((query, title) in cases) {
            if (query != null) {
                // Clearing the queue before the new intent keeps an earlier case's activity from
                // being counted against this one.
                drainStarted()
                controller.newIntent(push(query))
            }
            // Advances the looper clock by a second, so routing that runs after a delay has
            // happened before the check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
            val started = shadowOf(app).nextStartedActivity
            if (title == null) {
                // The query is passed as the assertion message, so a failure names the case.
                assertNull(query, started)
                continue
            }
            val fragment = if (title == "服务记录") ServiceRecordFragment::class.java else ZiXunFragment::class.java
            // Both kinds of record open in FragContainerActivity, with the fragment's class name
            // and the title passed as extras.
            assertEquals(listOf(FragContainerActivity::class.java.name, fragment.name, title),
                listOf(started.component!!.className, started.getStringExtra("fragment"), started.getStringExtra("title")))
        }
    }

    @Test
    fun registerOpensTheWebForm() {
        serve(emptyMap())
        // Builds the login screen from the launcher intent of the package, the same way the app
        // starts.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val login = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().also { screens += it }.get()
        login.findViewById<View>(R.id.tv_register).performClick()
        val started = shadowOf(login).nextStartedActivity
        assertEquals(WebNewActivity::class.java.name, started.component!!.className)
        assertEquals("申请", started.getStringExtra("title"))
        // Only the prefix is checked, because the value that follows "t=" is not fixed by the
        // test.
        assertTrue(started.getStringExtra("url")!!.startsWith("https://www.healthportal.example/form_register/?type=2&t="))
    }

    @Test
    fun fileOpenerPicksTheViewerBySuffix() {
        val base = "http://127.0.0.1:$port/files"
        serve(mapOf("GET /files/r.pdf" to mapOf("\$body" to "PDF"), "GET /files/n.txt" to mapOf("\$body" to "TXT"),
            "GET /files/d.docx" to mapOf("\$body" to "DOC")))
        // With storage granted, the download does not have to wait for a permission answer.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        drainStarted()
        // Opens the file and waits until some activity is started, then returns that intent.
        fun opened(url: String, name: String = ""): Intent {
            FileOpenUtil.openFile(app, url, name)
            var intent: Intent? = null
            waitFor("the viewer of $url") { shadowOf(app).nextStartedActivity?.also { intent = it } != null }
            return intent!!
        }

        // a local pdf opens as it is
        opened("/sdcard/a.pdf", "报告").let {
            assertEquals(PdfViewerActivity::class.java.name, it.component!!.className)
            assertEquals(listOf("报告", "/sdcard/a.pdf"), listOf(it.getStringExtra("title"), it.getStringExtra("path")))
        }
        // a remote pdf is downloaded into the report folder first, then read from there
        opened("$base/r.pdf", "报告").let {
            assertEquals(PdfViewerActivity::class.java.name, it.component!!.className)
            assertEquals("PDF", File(it.getStringExtra("path")!!).readText())
        }
        // This opens the same remote pdf a second time, now without a name.
        opened("$base/r.pdf").let { assertEquals("PDF", File(it.getStringExtra("path")!!).readText()) }
        // The second open made no new request, so the file already saved in the report folder was
        // read instead.
        assertEquals(1, requestsTo("/files/r.pdf").size)
        // text goes to the web viewer, documents to another app through the report provider
        opened("$base/n.txt", "说明").let {
            assertEquals(WebNewActivity::class.java.name, it.component!!.className)
            // The web viewer gets a local file path as its "url", and that file holds the
            // downloaded text.
            assertEquals("TXT", File(it.getStringExtra("url")!!).readText())
        }
        opened("$base/d.docx").let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            // The docx goes out as ACTION_VIEW with its Office MIME type.
            assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document", it.type)
            // The data is a content URI from the report provider, so another app reads the file
            // through it.
            assertEquals("com.garvefen.healthdoctor.report", it.data!!.authority)
        }
        // a missing address opens nothing
        FileOpenUtil.openFile(app, "", "x")
        assertEquals("文件地址丢失", lastToast())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun fileOpenerDownloadsWhileTheStoragePermissionIsStillAsked() {
        serve(mapOf("GET /files/p.pdf" to mapOf("\$body" to "PDF")))
        // Deleting the report folder means this download cannot reuse a file saved by an earlier
        // test.
        File(app.getExternalFilesDir("download"), "report").deleteRecursively()
        drainStarted()
        // no storage permission granted: the request is pending, the report folder not made by it
        FileOpenUtil.openFile(app, "http://127.0.0.1:$port/files/p.pdf", "报告")
        var viewer: Intent? = null
        waitFor("the pdf viewer") {
            // Other intents may be queued before the viewer, so this pops intents until it finds
            // PdfViewerActivity or the queue is empty.
            generateSequence { shadowOf(app).nextStartedActivity }
                .firstOrNull { it.component?.className == PdfViewerActivity::class.java.name }?.also { viewer = it } != null
        }
        assertEquals("PDF", File(viewer!!.getStringExtra("path")!!).readText())
    }

    private fun tap(view: View) {
        Thread.sleep(510) // click2 drops a second tap within 500 ms
        // The sleep moves the wall clock and `idleFor` moves the looper clock, so the gap passes
        // on either clock the tap throttle might read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(510))
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun recordedAudioIsHandedOnAsTypeUpload() {
        serve(emptyMap())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val handed = mutableListOf<Any?>()
        // Collects every value posted on the TypeUpload channel, so the test can check exactly
        // what was handed on.
        val observer = Observer<Any> { handed += it }
        LiveEventBus.get<Any>(RecordAudioFragment.TypeUpload).observeForever(observer)
        try {
            // Hosts RecordAudioFragment in FragmentCommonActivity, the way the app opens it.
            val intent = QMUIFragmentActivity.intentOf(app, FragmentCommonActivity::class.java, RecordAudioFragment::class.java)
            val screen = Robolectric.buildActivity(FragmentCommonActivity::class.java, intent).setup().also { screens += it }.get()
            val record = screen.findViewById<View>(R.id.imRecordControl)
            val submit = screen.findViewById<View>(R.id.btnSubmit)

            tap(record)
            assertTrue(AccAudioRecorder.getInstance().isRecoding)
            // The submit button stays hidden while a recording is running.
            assertEquals(View.GONE, submit.visibility)
            // Lets two seconds of recording pass on the looper clock before the stop.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            // the same button stops it and offers the recording
            tap(record)
            assertTrue(!AccAudioRecorder.getInstance().isRecoding)
            assertEquals(View.VISIBLE, submit.visibility)

            tap(submit)
            val path = AccAudioRecorder.getInstance().path
            assertTrue(path.endsWith(".m4a"))
            // Exactly one value was handed on, and it is the recorder's own .m4a path.
            assertEquals(listOf(path), handed)
        } finally {
            // Removing the observer keeps a forever-observer on the shared bus from running in
            // later tests.
            LiveEventBus.get<Any>(RecordAudioFragment.TypeUpload).removeObserver(observer)
        }
    }

    @Test
    fun aRecordingStoppedAtTheFiveMinuteLimitCanBeSubmitted() {
        serve(emptyMap())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val intent = QMUIFragmentActivity.intentOf(app, FragmentCommonActivity::class.java, RecordAudioFragment::class.java)
        val screen = Robolectric.buildActivity(FragmentCommonActivity::class.java, intent).setup().also { screens += it }.get()
        tap(screen.findViewById(R.id.imRecordControl))
        assertTrue(AccAudioRecorder.getInstance().isRecoding)
        // 301 seconds is one second past the five-minute (300 s) limit, so the recorder must have
        // stopped by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(301))
        assertTrue(!AccAudioRecorder.getInstance().isRecoding)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.btnSubmit).visibility)
    }

    @Test
    fun communityTabFillsChannelsAndArticlesThroughArticleVM() {
        serve(mapOf("POST /api/doctor/self" to mapOf("doctor_id" to 7),
            "POST /api/channel/all" to listOf(mapOf("id" to 1, "name" to "饮食"), mapOf("id" to 2, "name" to "运动")),
            "GET /api/article/pageList/channel" to listOf(mapOf("id" to 5, "title" to "多喝水"))))
        val main = main().get()
        // Tab 0 of the bottom bar holds DoctorCommunityFragment.
        main.findViewById<QMUITabSegment>(R.id.mBottomTabSegment).selectTab(0)
        val channels = main.findViewById<QMUITabSegment>(R.id.mChannelTab)
        val articles = main.findViewById<RecyclerView>(R.id.rvCommunity)
        // Waits for both channel tabs and for the first article row to be bound.
        waitFor("the channels and the first one's articles") { channels.tabCount == 2 && articles.findViewHolderForAdapterPosition(0) != null }
        // ViewModelProvider scoped to the fragment returns the ArticleVM instance the fragment
        // already holds, so its LiveData shows what the screen loaded.
        val vm = ViewModelProvider(main.supportFragmentManager.fragments.filterIsInstance<DoctorCommunityFragment>().single())[ArticleVM::class.java]
        assertEquals(listOf("饮食", "运动"), vm.channelData.value!!.map { it.name })
        assertEquals("多喝水", vm.channelArticles.value!!.single().title)
        channels.selectTab(1)
        // Choosing the second channel asks for articles with channelId 2, the id from the channel
        // answer.
        waitFor("the second channel's articles") { requestsTo("/api/article/pageList/channel").any { it.query["channelId"] == listOf("2") } }
    }
}
