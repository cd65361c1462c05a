/*
 * Runs the meeting activity under Robolectric, with each test serving its own answers. Every test
 * builds the join answer with room(), enters room 5 and works the meeting's bars by visible text
 * through tap(). The share test joins a second user through ZegoRoomRegistry and records each
 * stream's share flag from its extra info. It uses answerScreenRequest() to play the system's
 * consent dialog. The file tests read the meeting's fileManagerDialog and the latest showing
 * dialog, and the rotation test hands the activity a turned configuration directly.
 */
package com.garvefen.roommeet.call

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.lxj.xpopup.core.ImageViewerPopupView
import com.garvefen.roommeet.R
import com.garvefen.roommeet.call.activity.RoomMeetActivity
import com.garvefen.roommeet.call.dialog.PdfViewDialog
import im.zego.zegoexpress.ScreenCaptureRequestActivity
import im.zego.zegoexpress.ZegoRoomRegistry
import im.zego.zegoexpress.callback.IZegoEventHandler
import im.zego.zegoexpress.constants.ZegoOrientation
import im.zego.zegoexpress.constants.ZegoVideoSourceType
import im.zego.zegoexpress.entity.ZegoStream
import im.zego.zegoexpress.entity.ZegoUser
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * In a meeting: turning the screen, sharing the screen (the system asks first) and stopping it; the meeting's files (a PDF in
 * the PDF viewer, an image in the image viewer) and the member's info beside them.
 */
@RunWith(RobolectricTestRunner::class)
class RoomMeetShareFilesTest : MeetingTest() {

    @Before
    fun setUp() {
        ZegoRoomRegistry.clear()
        // User 7 is the owner and first member in room(), so this user's own stream is expected as
        // 5_7.
        logIn(7)
        // AndroidViewModelFactory keeps the Application of the JVM's first test; the engine starts its screen
        // request from the view model's Application, so each test's view models get this test's one
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Keys in extra replace the defaults, because the map on the right of + wins; for example,
     * room(mapOf("state" to 2)) keeps everything else but gives state 2.
     */
    private fun room(extra: Map<String, Any?> = emptyMap()) = mapOf("roomId" to 5, "roomName" to "周会", "state" to 1,
        "roomToken" to "tk", "owner" to member(7, true), "members" to listOf(member(7, true), member(9, false))) + extra

    /** Taps the view showing [text] (or the row holding it) under [root]. */
    private fun tap(text: String, root: () -> View) {
        // The text may appear only after the meeting reacts, so it is pumped for before the
        // lookup.
        pump("'$text'") { root().withText(text) != null }
        var view = root().withText(text)!!
        // Climbs from the text view to the nearest ancestor with a click listener, such as a list
        // row; a text with no such ancestor ends in a failed cast.
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
    }

    /** The engine's request for the screen, answered as the system's dialog would answer it. */
    private fun answerScreenRequest(resultCode: Int) {
        // nextStartedActivity takes the intent off the queue, so each share attempt reads its own
        // request.
        val asked = shadowOf(app).nextStartedActivity
        assertEquals(ScreenCaptureRequestActivity::class.java.name, asked.component!!.className)
        // create() alone: later steps would idle the looper, which the meeting's call timer never lets end
        val request = Robolectric.buildActivity(ScreenCaptureRequestActivity::class.java, asked).create().also { screens += it }.get()
        val dialog = shadowOf(request).nextStartedActivityForResult
        // Delivers resultCode to the request activity as the system dialog's result; the empty
        // Intent carries no data.
        shadowOf(request).receiveResult(dialog.intent, resultCode, Intent())
    }

    @Test
    fun shareScreen_afterTheSystemAllowsIt_isSeenByTheRoom_stopReturnsToTheCamera_andARefusalUndoesIt() {
        serve(mapOf("GET /api/video/room/join/5" to room()))
        val heard = mutableListOf<String>()
        // Listener user 9 records each extra-info update as "streamID share=value", for example
        // "5_7 share=0".
        ZegoRoomRegistry.join("5", ZegoUser("9", "医9"), object : IZegoEventHandler() {
            override fun onRoomStreamExtraInfoUpdate(roomID: String?, streamList: ArrayList<ZegoStream>) {
                streamList.forEach { heard += "${it.streamID} share=${JSONObject(it.extraInfo).opt("share")}" }
            }
        }).publish("5_9", """{"cam":1,"mic":1}""")
        shadowOf(app).grantPermissions(Manifest.permission.FOREGROUND_SERVICE)
        val meeting = enter(5)
        pump("the meeting") { meeting.roomMeetViewModel.joinStreams.size == 2 }
        val engine = meeting.roomMeetViewModel.engine!!
        // A lambda, so the bar is looked up again on every use while its buttons change.
        val bar = { meeting.findViewById<View>(R.id.room_botoom_view) }
        val top = meeting.findViewById<View>(R.id.room_top_view)

        tap("屏幕共享", bar)
        answerScreenRequest(Activity.RESULT_OK)
        assertTrue(engine.isScreenCapturing)
        assertEquals(ZegoVideoSourceType.ZEGO_VIDEO_SOURCE_SCREEN_CAPTURE, engine.videoSource)
        // In the extra info, share is 0 while the screen is shared and 1 once it stops, as the
        // waits in this test show.
        pump("the share seen by the room") { "5_7 share=0" in heard }
        pump("the stop button") { bar().withText("关闭共享") != null }
        // The top bar hides while sharing and shows again when sharing ends.
        assertEquals(View.GONE, top.visibility)

        // stopping goes back to the camera, which was off before
        tap("关闭共享", bar)
        pump("the share ended for the room") { "5_7 share=1" in heard }
        assertFalse(engine.isScreenCapturing)
        assertEquals(ZegoVideoSourceType.ZEGO_VIDEO_SOURCE_CAMERA, engine.videoSource)
        // The camera was never turned on in this test, so going back to the camera source leaves
        // it off.
        assertFalse(engine.isCameraEnabled)
        assertEquals(View.VISIBLE, top.visibility)

        // refused in the system's dialog: the engine reports it and the meeting takes the share back
        heard.clear()
        tap("屏幕共享", bar)
        // The room hears the share before the system dialog is answered.
        pump("the share seen again") { "5_7 share=0" in heard }
        answerScreenRequest(Activity.RESULT_CANCELED)
        // After the refusal, the bar's button reads 共享屏幕, not 屏幕共享.
        pump("the share taken back") { "5_7 share=1" in heard && bar().withText("共享屏幕") != null }
        assertFalse(engine.isScreenCapturing)
        assertFalse(meeting.roomMeetViewModel.isShareScreen)
        assertEquals(View.VISIBLE, top.visibility)
    }

    /** The first view of type [T] under this one. */
    private fun <T : View> View.find(type: Class<T>): T? = when {
        // Depth-first in child order, and the view itself counts, so the first match found is
        // returned.
        type.isInstance(this) -> type.cast(this)
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(type) }
        else -> null
    }

    /**
     * Null once the latest dialog is dismissed, so a viewer closed earlier is not found again.
     */
    private fun latestPopup() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView

    @Test
    fun meetingFiles_listTheRoomsFiles_aPdfOpensInThePdfViewer_andAnImageInTheImageViewer() {
        val files = "http://127.0.0.1:$port/files"
        // hostData and openData are JSON text inside the answer, not arrays; only agenda.pdf is
        // given a body, the plain text "PDF".
        serve(mapOf("GET /api/video/room/join/5" to room(), "GET /files/agenda.pdf" to mapOf("\$body" to "PDF"),
            "GET /api/video/room/data/5" to mapOf("roomId" to 5,
                "hostData" to Gson().toJson(listOf(mapOf("file_name" to "议程.PDF", "file_url" to "$files/agenda.pdf"))),
                "openData" to Gson().toJson(listOf(mapOf("file_name" to "合影.png", "file_url" to "$files/photo.png"))))))
        val meeting = enter(5)
        pump("the room's files") { meeting.roomMeetSource != null }
        tap("会议资料") { meeting.findViewById(R.id.room_botoom_view) }
        val dialog = { meeting.dialogManagerCenter.fileManagerDialog!! }
        // 议程.PDF is listed as 议程, without its upper-case extension.
        pump("the file list") { dialog().withText("议程") != null && dialog().withText("合影") != null }

        // the pdf is downloaded, then read in the pdf viewer under its name
        tap("议程", dialog)
        pump("the pdf viewer") { latestPopup()?.find(PdfViewDialog::class.java) != null }
        val viewer = latestPopup()!!.find(PdfViewDialog::class.java)!!
        // The viewer's file holds exactly the served body, showing it was downloaded before being
        // shown.
        assertEquals("PDF", File(viewer.path).readText())
        assertTrue(viewer.withText("议程") != null)
        assertEquals(View.VISIBLE, viewer.findViewById<View>(R.id.pdfView).visibility)
        viewer.dismiss()

        tap("合影", dialog)
        pump("the image viewer") { latestPopup()?.find(ImageViewerPopupView::class.java) != null }
    }

    @Test
    fun meetingFiles_aFileWithoutAnExtensionIsListedUnderItsName() {
        // The notes file has no extension, so its whole name 会议纪要 is expected in the list.
        serve(mapOf("GET /api/video/room/join/5" to room(), "GET /api/video/room/data/5" to mapOf("roomId" to 5,
            "hostData" to Gson().toJson(listOf(mapOf("file_name" to "会议纪要", "file_url" to "http://127.0.0.1:$port/files/notes"))))))
        val meeting = enter(5)
        pump("the room's files") { meeting.roomMeetSource != null }
        tap("会议资料") { meeting.findViewById(R.id.room_botoom_view) }
        val dialog = { meeting.dialogManagerCenter.fileManagerDialog!! }
        pump("the file listed") { dialog().withText("会议纪要") != null }
    }

    @Test
    fun meetingFiles_anEmptyListShowsItsEmptyState_andTheSecondTabShowsTheMember() {
        // hostData "[]" is an empty list given as text; the member appears only under the second
        // tab.
        serve(mapOf("GET /api/video/room/join/5" to room(), "GET /api/video/room/data/5" to mapOf("roomId" to 5, "hostData" to "[]",
            "openUserInfo" to listOf(mapOf("userId" to 20, "userName" to "张三", "sex" to "男", "age" to 40, "isHost" to false, "userType" to 1)))))
        val meeting = enter(5)
        pump("the room's files") { meeting.roomMeetSource != null }
        tap("会议资料") { meeting.findViewById(R.id.room_botoom_view) }
        val dialog = { meeting.dialogManagerCenter.fileManagerDialog!! }
        pump("the empty file list") { dialog().withText("暂无资料")?.isShown == true }

        tap("会员信息", dialog)
        pump("the member's info") { dialog().withText("张三")?.isShown == true }
        // The member's age 40 is looked for as the text "40".
        assertTrue(dialog().withText("男") != null && dialog().withText("40") != null)
    }

    @Test
    fun turningTheScreen_reachesTheEngine_andLaysTheMeetingOutSideways() {
        serve(mapOf("GET /api/video/room/join/5" to room()))
        val meeting = enter(5)
        @Suppress("UNCHECKED_CAST")
        val screen = screens.last() as ActivityController<RoomMeetActivity>
        pump("the meeting") { meeting.roomMeetViewModel.engine != null }
        val engine = meeting.roomMeetViewModel.engine!!
        val bar = { meeting.findViewById<View>(R.id.room_botoom_view) }
        tap("更多", bar)
        tap("横竖屏", bar)
        // Tapping 横竖屏 only changes the requested orientation; the turn itself is played by hand
        // below.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, meeting.requestedOrientation)

        // the system turns the screen and hands the new configuration to the meeting (not setQualifiers: it idles
        // the looper, which the meeting's call timer never lets end)
        val turned = Configuration(meeting.resources.configuration).apply {
            orientation = Configuration.ORIENTATION_LANDSCAPE
            // also() reads the old height first, then height takes the width, and width takes the
            // old height; for example, 360×640 becomes 640×360.
            screenWidthDp = screenHeightDp.also { screenHeightDp = screenWidthDp }
        }
        @Suppress("DEPRECATION")
        shadowOf(meeting.windowManager.defaultDisplay).setRotation(Surface.ROTATION_90)
        screen.configurationChange(turned)
        assertEquals(ZegoOrientation.ORIENTATION_90, engine.orientation)
        // Capture size is width then height, so landscape is 960 by 540.
        assertEquals(listOf(960, 540), engine.videoConfig!!.let { listOf(it.captureWidth, it.captureHeight) })
        assertTrue(meeting.isLandScape)
        // sideways every action shows in one row, without the 更多/收起 switch
        assertEquals(listOf("取消静音", "打开视频", "会议资料", "屏幕共享", "翻转", "横竖屏", "成员管理"), meeting.mBottomAdapter.data.map { it.title })
        // The bar keeps its single row by switching the list to a horizontal layout.
        assertEquals(LinearLayoutManager.HORIZONTAL, ((bar() as RecyclerView).layoutManager as LinearLayoutManager).orientation)
    }
}
