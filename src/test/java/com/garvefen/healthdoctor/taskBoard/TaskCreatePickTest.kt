/*
 * Drives the new-matter form's attachment tiles end to end: the test taps the add tile, chooses a
 * picker row in the dialog, runs the picker screen for real, and hands its result back to the host
 * activity. `pick` keeps this order: click, idle the looper, capture the started picker intent,
 * run the picker, then forward its result. After each pick, the test waits until the fragment's
 * `listData` shows the new tile with state 2, then reads the file back from its URL. A separate
 * case calls `FileUploadManager.putObject` directly to show that an empty file reports failure.
 */
package com.garvefen.healthdoctor.taskBoard

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.garvefen.common.base.FragmentCommonActivity
import com.garvefen.common.bean.Material
import com.garvefen.common.bean.User
import com.garvefen.common.upload.FileUploadManager
import com.garvefen.common.upload.UploadCallback
import com.garvefen.common.vm.AppVm
import com.garvefen.healthdoctor.R
import com.garvefen.healthdoctor.taskBoard.fragment.TaskCreateFragment
import com.garvefen.standin.StandInTest
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import com.yuyh.library.imgsel.ui.ISListActivity
import me.rosuh.filepicker.FilePickerActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayInputStream
import java.io.File
import java.net.URL

/**
 * A matter's attachments: the add tile offers the pickers; the file picker's and the image list's results
 * reach TaskCreateFragment.onActivityResult, which uploads the picked file to the object store (stand-in) and
 * turns its tile to uploaded with the file's URL.
 */
@RunWith(RobolectricTestRunner::class)
class TaskCreatePickTest : StandInTest() {
    /** Taps the add tile, chooses [label], lets the picker screen get [picked] from the system and hands its result back. */
    private fun pick(host: FragmentCommonActivity, label: String, picker: Class<out Activity>, picked: Intent) {
        // Adapter position 0 is the add tile; picked files are expected to appear after it, at
        // index 1.
        host.findViewById<RecyclerView>(R.id.taskCreateRv).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The label's own view may not hold the click listener, so the loop climbs parents until
        // it reaches the clickable row.
        var row = ShadowDialog.getLatestDialog().window!!.decorView.withText(label)!!
        while (!row.hasOnClickListeners()) row = row.parent as View
        row.performClick()
        // Idling runs the dialog's posted click work, so the picker start is recorded before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(host).nextStartedActivityForResult
        assertEquals(picker.name, started.intent.component!!.className)
        // The picker itself starts a system screen for its content; that request is answered with
        // `picked`, as if the user had chosen it.
        val screen = Robolectric.buildActivity(picker, started.intent).setup().get()
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_OK, picked)
        waitFor("the picker to finish") { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // Passing the same intent that started the picker lets Robolectric match the request code
        // that the fragment's `onActivityResult` expects.
        shadowOf(host).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(screen).resultIntent)
    }

    @Test
    fun pickedFileAndImage_areUploadedIntoTheirTiles() {
        serve(oss)
        // Upload paths carry the user's `customer_id`, which is checked below as "/42/".
        AppVm.user.value = User(customer_id = 42)
        val app = RuntimeEnvironment.getApplication()
        // Null arguments open a blank form, so no draft is loaded.
        val intent = QMUIFragmentActivity.intentOf(app, FragmentCommonActivity::class.java, TaskCreateFragment::class.java, null)
        val screen = Robolectric.buildActivity(FragmentCommonActivity::class.java, intent).setup()
        val host = screen.get()
        val fragment = host.supportFragmentManager.fragments.filterIsInstance<TaskCreateFragment>().single()

        val report = File(app.cacheDir, "report.pdf").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        pick(host, "文件", FilePickerActivity::class.java, Intent().setData(Uri.fromFile(report)))
        // Two entries means the add tile plus the new file; state 2 is the value the test treats
        // as uploaded.
        waitFor("the file's upload") { fragment.listData.size == 2 && fragment.listData[1].state == 2 }
        assertTrue(fragment.listData[1].fileNetPath.startsWith("http://127.0.0.1:$port/eventPro/"))
        assertTrue(fragment.listData[1].fileNetPath.endsWith(".pdf"))
        // Fetching the URL over HTTP proves the three bytes reached the served bucket, not just
        // that a path was set.
        assertArrayEquals(byteArrayOf(1, 2, 3), URL(fragment.listData[1].fileNetPath).readBytes())

        val photo = Uri.parse("content://media/external/images/media/7")
        // The shadow content resolver serves these three bytes for the URI, so the fragment can
        // open the stream without a real media store.
        shadowOf(app.contentResolver).registerInputStream(photo, ByteArrayInputStream(byteArrayOf(9, 8, 7)))
        pick(host, "本地相册", ISListActivity::class.java, Intent().setData(photo))
        // The newest tile takes index 1, which pushes the PDF to index 2; hence a size of 3.
        waitFor("the image's upload") { fragment.listData.size == 3 && fragment.listData[1].state == 2 }
        // The URI has no extension, so the `.jpg` suffix must come from the image path.
        assertTrue(fragment.listData[1].fileNetPath.endsWith(".jpg"))
        assertArrayEquals(byteArrayOf(9, 8, 7), URL(fragment.listData[1].fileNetPath).readBytes())

        val puts = standIn.requests.filter { it.method == "PUT" }
        // Exactly one PUT per pick; a retry or a duplicate upload would make this 3.
        assertEquals(2, puts.size)
        assertTrue(puts.all { it.path.startsWith("/media-bucket/eventPro/") && "/42/" in it.path })
        screen.pause().stop().destroy() // a live form would hear later tests' "SyncTaskBindUserInfo" posts
    }

    @Test
    fun anEmptyFile_isReportedAsAFailedUpload() {
        serve(oss)
        AppVm.user.value = User(customer_id = 42)
        val app = RuntimeEnvironment.getApplication()
        val empty = File(app.cacheDir, "empty.txt").apply { writeBytes(ByteArray(0)) }
        val outcome = mutableListOf<Pair<Boolean, Material?>>()
        // The fragment is bypassed here, so only the manager's handling of a zero-byte file is
        // exercised.
        FileUploadManager.getInstance(app).putObject("eventPro", empty, object : UploadCallback {
            override fun uploadFinish(isSuccess: Boolean, material: Material?) {
                outcome += isSuccess to material
            }

            override fun uploadProcess(percent: Float) {
            }
        })
        waitFor("the upload's outcome") { outcome.isNotEmpty() }
        // A single call with `false` and a null material; a second callback or a success would
        // fail this.
        assertEquals(listOf(false to null), outcome)
    }
}
