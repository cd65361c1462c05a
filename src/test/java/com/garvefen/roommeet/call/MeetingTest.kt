package com.garvefen.roommeet.call

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.garvefen.common.bean.User
import com.garvefen.common.vm.AppVm
import com.garvefen.roommeet.call.activity.RoomMeetActivity
import com.garvefen.standin.StandInTest
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Base of the meeting tests: the logged-in doctor, entering RoomMeetActivity and running its looper. */
abstract class MeetingTest : StandInTest() {
    protected val app get() = RuntimeEnvironment.getApplication()
    protected val looper get() = shadowOf(Looper.getMainLooper())
    protected val screens = mutableListOf<ActivityController<out Activity>>()

    // destroy() first: the meeting's call timer (reposted at once) is removed in onDestroy, and pause() would idle on it
    @After
    fun closeScreens() = screens.forEach { it.destroy() }

    protected fun logIn(doctorId: Long) = User(doctor_id = doctorId).let { AppVm.saveUser(it); AppVm.user.value = it }

    /** RoomMeetActivity's call timer reposts itself at once, so idle() never ends there: run a task at a time. */
    protected fun pump(what: String, cond: () -> Boolean) {
        repeat(300) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(50))
            repeat(40) { looper.runOneTask() }
            if (cond()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what")
    }

    protected fun member(id: Int, host: Boolean) = mapOf("userId" to id, "userName" to "医$id", "isHost" to host)

    /** Holds back the answer to a meeting's join until the returned latch is counted down. */
    protected fun holdTheJoin() = CountDownLatch(1).also { gate ->
        standIn.onRequest = { if (it.path.startsWith("/api/video/room/join/")) gate.await(10, TimeUnit.SECONDS) }
    }

    /** Starts RoomMeetActivity as the detail screen does; the join's answer waits until the screen is up. */
    protected fun enter(roomId: Long): RoomMeetActivity {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val gate = holdTheJoin()
        val intent = Intent(app, RoomMeetActivity::class.java).putExtra("roomID", roomId)
        val screen = Robolectric.buildActivity(RoomMeetActivity::class.java, intent).setup()
        screens += screen
        return screen.get().also { gate.countDown() }
    }
}
