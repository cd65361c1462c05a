/*
 * Robolectric tests that open the chat as a doctor's group chat through ChatScreenTest.openChat
 * and check what each input path sends. Each test serves canned backend answers, then works the
 * input bar, the "+" menu, the camera screen, the phrase dialog or the reminder screen. It
 * compares RongRelay's sent IM messages with the backend requests recorded in standIn. A sent file
 * is a TextMessage whose content is the uploaded URL and whose extra JSON carries the message
 * type, which typeOf reads. RongRelay.sent() grows by one per send, so later checks index on
 * earlier sends and the steps must run in their written order.
 */
package com.garvefen.common.act

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cjt2325.cameralibrary.JCameraView
import com.cjt2325.cameralibrary.listener.JCameraListener
import com.garvefen.common.R
import com.garvefen.common.im.ImConnectListener
import com.garvefen.common.im.bean.ExtraInfo
import com.garvefen.common.im.fragment.ImageCameraFragment
import com.garvefen.common.record.AmrAudioRecorder
import com.garvefen.common.vm.AppVm
import com.garvefen.standin.StandInTest
import com.google.gson.Gson
import io.rong.imlib.RongIMClient
import io.rong.imlib.RongRelay
import io.rong.imlib.model.Message
import com.jeremyliao.liveeventbus.LiveEventBus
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
 * The chat's input and "+" panel on a doctor's plain group chat opened as the group-message notification opens
 * it: text, album, camera and voice sends, common phrases and the strong reminder.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class ChatPanelJobsTest : ChatScreenTest() {
    @Test
    fun typedTextAndAlbumCameraAndVoiceFilesAreSentWithTheirUploadedUrls() {
        // Every send in this test also posts to /api/chat/add, so that route is added to oss with
        // an empty answer; the last step expects five such requests for five sends.
        val chat = openChat(oss + mapOf("POST /api/chat/add" to ""))
        val input = chat.findViewById<EditText>(R.id.etChat)
        val send = chat.findViewById<View>(R.id.tvSend)

        // Blank input keeps the send button hidden; a text goes to the IM cloud and to the backend mirror
        input.setText("   ")
        assertEquals(View.GONE, send.visibility)
        input.setText("您好")
        tap(send)
        waitFor("the text sent") { requests("/api/chat/add").isNotEmpty() }
        assertEquals(listOf("您好"), sentTexts().map { it.content })
        val form = requests("/api/chat/add").single().form
        // G100 is the group id from openChat's default extras and 88 is the doctor that prepare
        // logs in, so the mirror carries the chat's group and the sender's own id and role.
        assertEquals(listOf("您好", "text", "G100", "88", "doctor", "0"), listOf("content", "message_type", "target_id",
            "sender_user_id", "sender_role", "source_type").map { form[it]?.single() })
        // A successful send empties the input, so the next step starts from a blank field.
        assertEquals("", input.text.toString())

        // An image picked from the album is uploaded to OSS and sent with its URL
        val photo = File(app.cacheDir, "album.jpg").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        // menuItem opens the "+" panel and taps the row titled 照片, which starts the system content
        // picker for a result.
        menuItem(chat, "照片")
        val album = shadowOf(chat).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, album.intent.action)
        // The picker's result is handed back as if the album returned the file's Uri; the upload
        // and IM send then run asynchronously.
        shadowOf(chat).receiveResult(album.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // The count is 2 because the typed text was send number one.
        waitFor("the image sent") { RongRelay.sent().size == 2 }
        // An uploaded file's URL points at the local test server on port, so this tells an
        // uploaded link from any other content.
        fun uploaded(text: TextMessage) = text.content.startsWith("http://127.0.0.1:$port/")
        // The content is passed as the failure message, so a failing check shows what was actually
        // sent.
        assertTrue(sentTexts()[1].content, uploaded(sentTexts()[1]) && typeOf(sentTexts()[1]) == "image")

        // The camera screen's photo and video go the same way
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The camera row only records an intent under Robolectric, so start replays it to run
        // CameraActivity for real.
        menuItem(chat, "拍摄")
        val cameraIntent = shadowOf(chat).nextStartedActivity
        val camera = start(CameraActivity::class.java, cameraIntent)
        val view = camera.findViewById<JCameraView>(R.id.jCameraView)
        // The camera view keeps its listener in a private field; reading it by reflection lets the
        // test call captureSuccess and recordSuccess as a finished capture would.
        val listener = JCameraView::class.java.getDeclaredField("jCameraListener").apply { isAccessible = true }.get(view) as JCameraListener
        // A seeded Random gives the same pixel data on every run.
        val random = java.util.Random(1)
        listener.captureSuccess(Bitmap.createBitmap(IntArray(400 * 400) { random.nextInt() }, 400, 400, Bitmap.Config.ARGB_8888))
        waitFor("the photo sent") { RongRelay.sent().size == 3 }
        assertTrue(uploaded(sentTexts()[2]) && typeOf(sentTexts()[2]) == "image")
        val video = File(app.cacheDir, "clip.mp4").apply { writeBytes(byteArrayOf(0, 0, 0, 24)) }
        listener.recordSuccess(video.absolutePath, null)
        waitFor("the video sent") { RongRelay.sent().size == 4 }
        assertTrue(uploaded(sentTexts()[3]) && typeOf(sentTexts()[3]) == "video")
        // Once the video is handed over, the camera screen has finished itself.
        assertTrue(camera.isFinishing)

        // Hold to talk records and sends the voice file; sliding up before release cancels it
        tap(chat.findViewById(R.id.btnVoice))
        val voice = chat.findViewById<View>(R.id.tvVoice)
        assertEquals(View.VISIBLE, voice.visibility)
        // record presses at y=10 and writes a file at the recorder's path, so an upload has
        // something to read. It then moves to releaseAt and lifts there.
        fun record(releaseAt: Float) {
            touch(voice, MotionEvent.ACTION_DOWN, 10f)
            File(AmrAudioRecorder.getInstance().path).apply { parentFile!!.mkdirs() }.writeBytes(byteArrayOf(35, 33, 65, 77, 82))
            touch(voice, MotionEvent.ACTION_MOVE, releaseAt)
            touch(voice, MotionEvent.ACTION_UP, releaseAt)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Release at y=-80 is above the button's top, so it counts as a slide-up cancel. The sleep
        // and idle give any send time to appear, and the count must stay at 4.
        record(-80f)
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(4, RongRelay.sent().size)
        // A release at y=5, inside the button, sends the recording as the fifth message.
        record(5f)
        waitFor("the voice sent") { RongRelay.sent().size == 5 }
        assertTrue(uploaded(sentTexts()[4]) && typeOf(sentTexts()[4]) == "voice")
        // Each of the five sends, including the voice, is mirrored to the backend.
        waitFor("all mirrored") { requests("/api/chat/add").size == 5 }
    }

    @Test
    fun severalImagesPickedAtOnce_eachRowShowsItsOwnUploadedImage() {
        // The default extras open group G100, and the images reach the chat through the bus rather
        // than the picker.
        val chat = openChat(oss + mapOf("POST /api/chat/add" to ""))
        // as the album hands over the pictures picked together
        val photos = (1..2).map { i -> File(app.cacheDir, "pick$i.jpg").apply { writeBytes(ByteArray(64) { (it * i).toByte() }) }.absolutePath }
        // A list of absolute paths posted on ActionPickImage is how the album hands over several
        // pictures at once.
        LiveEventBus.get<Any>(ImageCameraFragment.ActionPickImage).post(photos)
        waitFor("both images sent") { RongRelay.sent().size == 2 }
        // Both rows must reach SENT, so the check covers the list rows as well as the IM sends.
        waitFor("both rows sent") { chat.chatVM.listData.value!!.count { it.sent_status == Message.SentStatus.SENT } == 2 }
        val rows = chat.chatVM.listData.value!!
        // Every row's content is one of the uploaded URLs that were actually sent, so no row keeps
        // a local path or another row's link.
        assertEquals(sentTexts().map { it.content }.toSet(), rows.map { it.content }.toSet())
        // Two distinct message ids show each picture got its own row and no row was overwritten.
        assertEquals(2, rows.map { it.message_id }.toSet().size)
    }

    @Test
    fun anImageWhoseUploadFails_isToldAndLeavesNoRowSending() {
        // No routes are served because the upload is meant to fail.
        val chat = openChat(emptyMap())
        val photo = File(app.cacheDir, "failing.jpg").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        standIn.stop() // the storage does not answer: the upload fails
        LiveEventBus.get<Any>(ImageCameraFragment.ActionPickImage).post(listOf(photo.absolutePath))
        waitFor("the failure told and the list reloaded") {
            // After a failure the 发送失败 toast shows and no row is left in SENDING, so the list no
            // longer shows a pending image.
            toast() == "发送失败" && chat.chatVM.listData.value!!.none { it.sent_status == Message.SentStatus.SENDING }
        }
        // A failed upload never reaches the IM cloud.
        assertTrue(RongRelay.sent().isEmpty())
    }

    @Test
    fun theReminderScreenOpenedWithoutACustomer_opensEmpty() {
        // Only the login state is set; no chat is opened, so the screen gets no member_id.
        prepare(emptyMap())
        val select = start(SelectAtDoctorActivity::class.java, Intent(app, SelectAtDoctorActivity::class.java))
        // With no customer in the intent the screen stays open rather than finishing.
        assertTrue(!select.isFinishing)
        // Member 7's advisor list is only asked for when the intent names that member.
        assertTrue(requests("/new/api/doctorGroup/doctorList/7/1").isEmpty())
    }

    @Test
    fun aPhraseFromThePanelLandsInTheInput_andPhrasesAreAddedAndEdited() {
        // The type 1 phrase is one of the defaults and the type 2 phrase is custom, as the two
        // pages below show.
        val chat = openChat(mapOf("POST /api/commonly/sentence/list" to listOf(mapOf("id" to 1, "sentence" to "请按时服药", "type" to 1),
            mapOf("id" to 2, "sentence" to "明天复诊", "type" to 2)), "POST /api/commonly/sentence/add-or-update" to ""))

        // The phrase dialog lists the default phrases; the chosen one goes into the input and the dialog closes
        menuItem(chat, "常用语")
        // The dialog is read from ShadowDialog because it is not part of the activity's view tree.
        val dialog = ShadowDialog.getLatestDialog()
        waitFor("the default phrases") { dialog.window!!.decorView.withText("请按时服药") != null }
        tapText(dialog.window!!.decorView, "请按时服药")
        assertEquals("请按时服药", chat.findViewById<EditText>(R.id.etChat).text.toString())
        // Choosing a phrase closes the dialog as well as filling the input.
        assertTrue(!dialog.isShowing)

        // The custom page's edit opens the phrase list, where a phrase is added and another edited
        menuItem(chat, "常用语")
        val again = ShadowDialog.getLatestDialog()
        // The custom tab has to be selected before its phrases and its edit button are shown.
        tap(again.window!!.decorView.findViewById(R.id.tabCustom))
        waitFor("the custom phrases") { again.window!!.decorView.withText("明天复诊") != null }
        // shownWithId picks the tvEdit among visible views only, so a view with the same id on a
        // hidden page is skipped.
        tap(again.window!!.decorView.shownWithId(R.id.tvEdit))
        // The phrase list is started from the chat activity, so its intent is read from the chat's
        // shadow.
        val words = start(CommonWordActivity::class.java, shadowOf(chat).nextStartedActivity)
        tap(words.findViewById(R.id.tvAdd))
        val add = start(EditCommonWordActivity::class.java, shadowOf(words).nextStartedActivity)
        add.findViewById<EditText>(R.id.etWord).setText("注意休息")
        tap(add.titleBar().rightTextView())
        // The add screen finishes itself once the save request is answered.
        waitFor("the add saved") { add.isFinishing }
        val list = words.findViewById<RecyclerView>(R.id.rvWord)
        // The phrase list shows one row although two phrases are served, because only the custom
        // phrase is listed.
        waitFor("the list row") { list.childCount == 1 }
        tap(list.getChildAt(0).findViewById(R.id.ivEdit))
        val edit = start(EditCommonWordActivity::class.java, shadowOf(words).nextStartedActivity)
        // The edit screen opens already holding the phrase being edited.
        assertEquals("明天复诊", edit.findViewById<EditText>(R.id.etWord).text.toString())
        edit.findViewById<EditText>(R.id.etWord).setText("后天复诊")
        tap(edit.titleBar().rightTextView())
        waitFor("the edit saved") { edit.isFinishing }
        // A new phrase is sent with an empty id and an edited one with its id as a string, both
        // through the same add-or-update route.
        assertEquals(listOf("""{"id":"","sentence":"注意休息"}""", """{"id":"2","sentence":"后天复诊"}"""),
            requests("/api/commonly/sentence/add-or-update").map { it.json })
    }

    @Test
    fun strongReminderMentionsTheChosenAdvisorsAndTextsThem() {
        // The group's list includes doctor 88, the logged-in user, among three advisors; the SMS
        // and mirror routes answer empty.
        val chat = openChat(mapOf("GET /new/api/doctorGroup/doctorList/7/1" to listOf(
            mapOf("doctorId" to 88, "doctorName" to "王医生", "phoneNumber" to "13800000088"),
            mapOf("doctorId" to 21, "doctorName" to "李顾问", "phoneNumber" to "13900000021"),
            mapOf("doctorId" to 22, "doctorName" to "赵营养师", "phoneNumber" to "13900000022")),
            "POST /api/sms/notify-doctor" to "", "POST /api/chat/add" to ""))

        // The group's advisors but oneself; nothing chosen sends nothing; the chosen one is texted and mentioned
        menuItem(chat, "强提醒")
        val select = start(SelectAtDoctorActivity::class.java, shadowOf(chat).nextStartedActivity)
        val rows = select.findViewById<RecyclerView>(R.id.rvPeoples)
        // Two rows, not three, show the logged-in doctor is left out; waiting for the second row's
        // holder makes sure it is bound before it is tapped.
        waitFor("the advisors") { rows.adapter?.itemCount == 2 && rows.findViewHolderForAdapterPosition(1) != null }
        tap(select.titleBar().rightTextView())
        // Confirming with nobody chosen sends no SMS.
        assertTrue(requests("/api/sms/notify-doctor").isEmpty())
        tap(rows.findViewHolderForAdapterPosition(1)!!.itemView)
        // With 88 removed, position 1 holds doctor 22, so that is the one chosen.
        assertEquals("赵营养师", rows.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(R.id.tvName).text.toString())
        tap(select.titleBar().rightTextView())
        waitFor("the mention sent") { RongRelay.sent().isNotEmpty() }
        // The SMS request names the sending doctor and carries only the chosen advisor's phone.
        assertEquals("""{"name":"王医生","phones":["13900000022"]}""", requests("/api/sms/notify-doctor").single().json)
        val text = sentTexts().single()
        assertEquals("赵营养师", text.content)
        // The mention goes to doctor 22's id only, and the message text is the chosen advisor's
        // name.
        assertEquals(listOf("22"), text.mentionedInfo.mentionedUserIdList)
        // The selection screen finishes once the reminder has gone out.
        assertTrue(select.isFinishing)
    }
}
