/*
 * Checks the upload terms screen, the materials screen and the doctor's article list under
 * Robolectric, each against answers the test passes to serve. Screens are built through start so
 * closeScreens can destroy them. logIn sets doctor 7, and closeScreens restores the earlier user
 * and clears the no-prompt flag. Album and file picks go through pick, which answers the picker
 * screen's own request with the given intent and passes the picker's result on to the host. A
 * camera shot comes back as a file path posted on the bus key the camera was started with. Each
 * upload is checked by its add-or-update body and by downloading the file url it names.
 */
package com.garvefen.healthdoctor

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garvefen.common.act.CameraActivity
import com.garvefen.common.act.WebActivity
import com.garvefen.common.androidktx.core.putBoolean
import com.garvefen.common.androidktx.core.sp
import com.garvefen.common.bean.User
import com.garvefen.common.vm.AppVm
import com.garvefen.healthdoctor.act.ArticleActivity
import com.garvefen.healthdoctor.act.UploadFileActivity
import com.garvefen.healthdoctor.act.UploadFileConfirm
import com.garvefen.standin.StandInTest
import com.google.gson.JsonParser
import com.jeremyliao.liveeventbus.LiveEventBus
import com.yuyh.library.imgsel.ui.ISListActivity
import me.rosuh.filepicker.FilePickerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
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
import java.io.ByteArrayInputStream
import java.io.File
import java.net.URL

/**
 * Uploading materials after agreeing to the terms, with the album, camera and file picks, and the doctor's own
 * articles with their share.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class UploadAndArticleJobsTest : StandInTest() {
    /**
     * Controllers of the screens built by start, destroyed by closeScreens.
     */
    private val screens = mutableListOf<ActivityController<*>>()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * User before logIn, taken when the test instance is built and restored after the test.
     */
    private val user = AppVm.user.value

    @Before
    fun logIn() {
        // Doctor 7 and the name 王医生 are what the material and article requests are checked to
        // carry.
        AppVm.user.value = User(doctor_id = 7, doctor_name = "王医生")
    }

    @After
    fun closeScreens() {
        screens.forEach { it.pause().stop().destroy() }
        AppVm.user.value = user
        // Clears the flag the first test sets through ll_not_prompt.
        sp().putBoolean("is_not_prompt", false)
    }

    private fun <T : Activity> start(cls: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(cls, intent).setup().also { screens += it }.get()

    /**
     * Recorded requests with exactly this path; tests pick them by position or take the last.
     */
    private fun requestsTo(path: String) = standIn.requests.filter { it.path == path }

    /**
     * Consumes the host's next started intent and fails unless it targets cls.
     */
    private fun opened(host: Activity, cls: Class<*>): Intent {
        val next = shadowOf(host).nextStartedActivity
        assertEquals(cls.name, next.component!!.className)
        return next
    }

    /** Taps the upload button and chooses [label] in the bottom list. */
    private fun choose(host: Activity, label: String) {
        host.findViewById<View>(R.id.iv_uploading).performClick()
        // The bottom list shows as a dialog, so the row is found in the latest dialog's window by
        // its label.
        var row = ShadowDialog.getLatestDialog().window!!.decorView.withText(label)!!
        // Climbs from the label to the first ancestor with a click listener, since the text view
        // itself may have none.
        while (!row.hasOnClickListeners()) row = row.parent as View
        row.performClick()
        // Idles so the click's work, such as starting a picker, is done before the caller looks.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Chooses [label], lets the picker screen get [picked] from the system and hands its result back. */
    private fun pick(host: Activity, label: String, picker: Class<out Activity>, picked: Intent) {
        choose(host, label)
        // The host starts the picker for a result; this intent is what the result is handed back
        // under.
        val started = shadowOf(host).nextStartedActivityForResult
        assertEquals(picker.name, started.intent.component!!.className)
        val screen = Robolectric.buildActivity(picker, started.intent).setup().get()
        // The picker in turn asks the system for a result; answering that with RESULT_OK and
        // picked lets the picker finish with its own result.
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_OK, picked)
        waitFor("the picker to finish") { screen.isFinishing }
        // Passes the picker's result intent to the host under the host's original request.
        shadowOf(host).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(screen).resultIntent)
    }

    /**
     * Text of the given view in each row, in adapter order; every row must already be laid out, or
     * the !! fails.
     */
    private fun RecyclerView.texts(id: Int): List<String> = (0 until (adapter?.itemCount ?: 0)).map {
        findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(id).text.toString()
    }

    @Test
    fun uploadOpensOnlyAfterAgreeingAndRemembersNotToAskAgain() {
        // The terms hold a literal backslash-n, which the screen shows as a line break, as the
        // wait below checks.
        serve(mapOf("POST /api/config/info_v1_4" to mapOf("material_upload_protocol" to "第一条\\n第二条"),
            "GET /api/material/list" to mapOf("records" to emptyList<Any>())))
        // xy_type 1 matches what the home page's upload entry passes.
        val confirm = start(UploadFileConfirm::class.java, Intent(app, UploadFileConfirm::class.java).putExtra("xy_type", 1))
        waitFor("the terms") { confirm.findViewById<TextView>(R.id.tvXY).text.toString() == "第一条\n第二条" }

        // not agreed yet: refused
        confirm.findViewById<View>(R.id.tv_confirm).performClick()
        // Before agreeing, confirm starts nothing and the screen stays open.
        assertNull(shadowOf(confirm).nextStartedActivity)
        assertFalse(confirm.isFinishing)

        // Both boxes are ticked before confirm; the not-prompt one is what stores is_not_prompt as
        // true.
        confirm.findViewById<View>(R.id.ll_sel_agree).performClick()
        confirm.findViewById<View>(R.id.ll_not_prompt).performClick()
        confirm.findViewById<View>(R.id.tv_confirm).performClick()
        opened(confirm, UploadFileActivity::class.java)
        assertTrue(confirm.isFinishing)
        assertTrue(sp().getBoolean("is_not_prompt", false))
    }

    @Test
    fun materialsAreListedByDayDeletedAndPickedFilesUploadedAndAdded() {
        // Both records share this pub_time, so they form one day group holding two files.
        val day = 1_700_000_000_000L
        serve(mapOf(
            "GET /api/material/list" to mapOf("records" to listOf(
                mapOf("id" to 5, "file_name" to "报告.pdf", "file_url" to "http://127.0.0.1:$port/files/r.pdf", "pub_time" to day),
                mapOf("id" to 6, "file_name" to "化验.doc", "file_url" to "http://127.0.0.1:$port/files/h.doc", "pub_time" to day)),
                "pages" to 1),
            "POST /api/material/add-or-update" to "ok",
            "POST /api/material/delete" to "ok"))
        // Granted up front so the album, file and camera choices pass their permission checks
        // without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val screen = start(UploadFileActivity::class.java, Intent(app, UploadFileActivity::class.java))
        val days = screen.findViewById<RecyclerView>(R.id.rv_upload_file_category)
        waitFor("one day of files") { days.adapter?.itemCount == 1 && days.findViewHolderForAdapterPosition(0) != null }
        // The first list request carries account_id 7 and account_type 1 as query values; single
        // fails if either repeats.
        assertEquals(listOf("7", "1"), listOf("account_id", "account_type").map { requestsTo("/api/material/list")[0].query[it]!!.single() })
        // Inner file list of the first day's row, or null until that row is laid out.
        fun files() = days.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<RecyclerView>(R.id.rv_file)
        assertEquals(listOf("报告.pdf", "化验.doc"), files()!!.texts(R.id.tv_file_name))

        // Deleting the first file sends its id 5 and leaves only 化验.doc listed.
        files()!!.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.tv_del_file).performClick()
        waitFor("the deleted file gone") { files()?.adapter?.itemCount == 1 }
        assertEquals(listOf("化验.doc"), files()!!.texts(R.id.tv_file_name))
        assertEquals(listOf("5"), requestsTo("/api/material/delete").single().form["id"])

        // Waits for the nth add-or-update and list load number n+1, the first load having come
        // when the screen opened; for n 1 that is one upload and two loads. Returns the body's
        // file name and the text read from its url.
        fun added(n: Int): Pair<String, String> {
            waitFor("upload $n added and the list reloaded") {
                requestsTo("/api/material/add-or-update").size == n && requestsTo("/api/material/list").size == n + 1
            }
            val body = JsonParser.parseString(requestsTo("/api/material/add-or-update")[n - 1].json).asJsonObject
            // Every upload carries the doctor's id and name and file_source 1.
            assertEquals(listOf("7", "王医生", "1"), listOf("account_id", "account_name", "file_source").map { body[it].asString })
            // Reading the url back shows that the picked file's bytes were uploaded where the body
            // points.
            return body["file_name"].asString to URL(body["file_url"].asString).readText()
        }

        val photo = Uri.parse("content://media/external/images/media/7")
        // Registers the photo's content so the picked Uri can be read through the resolver.
        shadowOf(app.contentResolver).registerInputStream(photo, ByteArrayInputStream("JPG".toByteArray()))
        pick(screen, "本地相册", ISListActivity::class.java, Intent().setData(photo))
        // Only the album upload's content is checked, not the name it gets.
        assertEquals("JPG", added(1).second)

        val report = File(app.cacheDir, "检查.pdf").apply { writeText("PDF") }
        // A file Uri from the cache dir keeps its name, so both name and content are checked.
        pick(screen, "文件", FilePickerActivity::class.java, Intent().setData(Uri.fromFile(report)))
        assertEquals("检查.pdf" to "PDF", added(2))

        choose(screen, "拍摄")
        // The camera screen is started plainly with type TypeUpload, the same string the shot's
        // path is posted on below.
        assertEquals("TypeUpload", opened(screen, CameraActivity::class.java).getStringExtra("type"))
        // what the camera screen hands back
        val shot = File(app.cacheDir, "shot.jpg").apply { writeText("SHOT") }
        // Posts the shot's path on the TypeUpload key, as the camera screen does once a photo is
        // taken.
        LiveEventBus.get<Any>("TypeUpload").post(shot.path)
        assertEquals("shot.jpg" to "SHOT", added(3))
    }

    @Test
    fun deletingTheLastMaterialShowsTheNoDataMessage() {
        serve(mapOf(
            "GET /api/material/list" to mapOf("records" to listOf(
                mapOf("id" to 5, "file_name" to "报告.pdf", "file_url" to "http://127.0.0.1:$port/files/r.pdf", "pub_time" to 1_700_000_000_000L)),
                "pages" to 1),
            "POST /api/material/delete" to "ok"))
        val screen = start(UploadFileActivity::class.java, Intent(app, UploadFileActivity::class.java))
        val days = screen.findViewById<RecyclerView>(R.id.rv_upload_file_category)
        fun files() = days.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<RecyclerView>(R.id.rv_file)
        waitFor("the file listed") { files()?.findViewHolderForAdapterPosition(0) != null }
        // With one file listed, the no-data view is gone.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.llNoData).visibility)

        files()!!.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.tv_del_file).performClick()
        // Deleting the only file leaves no day groups, and the no-data view shows.
        waitFor("the list emptied") { days.adapter?.itemCount == 0 }
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.llNoData).visibility)
    }

    @Test
    fun ownArticlesOpenInTheWebPageWhoseIconSharesTheLink() {
        serve(mapOf("POST /api/article/list_doctor" to mapOf("records" to listOf(
            mapOf("id" to 11, "title" to "春季养生", "pub_time" to System.currentTimeMillis())), "pages" to 1)))
        val screen = start(ArticleActivity::class.java, Intent(app, ArticleActivity::class.java))
        val list = screen.findViewById<RecyclerView>(R.id.rvData)
        waitFor("the article") { list.adapter?.itemCount == 1 && list.findViewHolderForAdapterPosition(0) != null }
        // The article list is posted with doctor_id 7 as a form field.
        assertEquals(listOf("7"), requestsTo("/api/article/list_doctor").last().form["doctor_id"])
        assertEquals(listOf("春季养生"), list.texts(R.id.tv_title))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.llNoData).visibility)

        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val page = opened(screen, WebActivity::class.java)
        // The detail url carries the article's id 11.
        val url = "https://www.articles.example/article/?id=11"
        assertEquals("文章详情" to url, page.getStringExtra("title") to page.getStringExtra("url"))
        val web = start(WebActivity::class.java, page)
        // The share icon's id comes from the common module's R, not this package's.
        web.findViewById<View>(com.garvefen.common.R.id.ivWebRight).performClick()
        val chooser = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The share is ACTION_SEND with the article url as its text.
        assertEquals(listOf(Intent.ACTION_SEND, url), listOf(share.action, share.getStringExtra(Intent.EXTRA_TEXT)))
    }
}
