/*
 * Covers the meeting tabs under RoomMeetCenterFragment, the detail screen's entry button, and
 * entering and ending a meeting. The entry button changes with role, joinType and time. A fixed
 * now is served as the server's currentTime, with the start 20 minutes later. Tests therefore
 * drive the detail's countdown by moving the main looper's clock with idleFor, and settle does the
 * same in 100 ms steps while waiting. The Zego test adds a second user to room "5" through
 * ZegoRoomRegistry, which is cleared before each test, and doctor 7 is logged in first.
 */
package com.garvefen.roommeet.call

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.garvefen.common.base.FragmentCommonActivity
import com.garvefen.healthdoctor.fragment.RoomMeetCenterFragment
import com.garvefen.roommeet.R
import com.garvefen.roommeet.call.activity.RoomIntroduceActivity
import com.garvefen.roommeet.call.activity.RoomMeetActivity
import com.garvefen.roommeet.call.fragment.MeetIntroduceFragment
import com.jeremyliao.liveeventbus.LiveEventBus
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import im.zego.zegoexpress.ZegoRoomRegistry
import im.zego.zegoexpress.callback.IZegoEventHandler
import im.zego.zegoexpress.constants.ZegoUpdateType
import im.zego.zegoexpress.entity.ZegoStream
import im.zego.zegoexpress.entity.ZegoUser
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.time.Instant
import java.time.ZoneId

/**
 * Video meetings: the meeting tabs' lists, a meeting's detail and when it may be entered, entering it
 * (join, then the Zego room through its stand-in), leaving it or, as host, ending it for everyone.
 */
@RunWith(RobolectricTestRunner::class)
class RoomMeetJobsTest : MeetingTest() {
    /**
     * Served as currentTime; the estimated start is 20 minutes after it.
     */
    private val now = 1_700_000_000_000L

    @Before
    fun setUp() {
        ZegoRoomRegistry.clear()
        logIn(7)
    }

    /** Waits with the clock moving on (auto refresh and countdown are delayed posts). */
    private fun settle(what: String, cond: () -> Boolean) = waitFor(what) { looper.idleFor(Duration.ofMillis(100)); cond() }

    /**
     * A room answer with host and owner 7, members 7 and 9, and assistants 8 and 9; state and
     * joinType vary per test.
     */
    private fun room(id: Int, state: Int, joinType: Int) = mapOf("roomId" to id, "roomName" to "周会$id", "state" to state,
        "joinType" to joinType, "hostId" to 7, "currentTime" to now, "estimateTime" to now + 20 * 60_000L, "roomToken" to "tk",
        "owner" to member(7, true), "members" to listOf(member(7, true), member(9, false)),
        "hostAssistants" to listOf(member(8, false), member(9, false)))

    @Test
    fun meetingTabs_askForTheirStateAndARowOpensTheDetail() {
        serve(mapOf("POST /api/video/room/brief/pageList" to mapOf("current" to 1, "pages" to 1, "records" to listOf(
            mapOf("roomId" to 5, "roomName" to "周会", "state" to 0, "estimateTime" to now, "hostName" to "王医生")))))
        val intent = QMUIFragmentActivity.intentOf(app, FragmentCommonActivity::class.java, RoomMeetCenterFragment::class.java, null)
        val host = Robolectric.buildActivity(FragmentCommonActivity::class.java, intent).setup().get()
        val screen = host.window.decorView
        // Each list request's JSON body, in send order.
        fun sent() = standIn.requests.filter { it.path == "/api/video/room/brief/pageList" }.map { JSONObject(it.json!!) }
        settle("the first tab's list") { screen.withText("周会") != null }
        // Only the first tab has asked so far, and for state 0.
        assertEquals(listOf(0), sent().map { it.getInt("state") })
        // Page 1, the logged-in doctor's id, and userType 1.
        assertEquals(listOf(1, 7, 1), sent()[0].let { listOf(it.getInt("page"), it.getInt("userId"), it.getInt("userType")) })
        // the estimated time shows as month/day and hour:minute in the device's zone (months counted from 1)
        val at = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault())
        assertTrue(screen.withText("${at.monthValue}月${at.dayOfMonth}日") != null)
        assertTrue(screen.withText("%02d:%02d".format(at.hour, at.minute)) != null)

        // Moving to the third tab sends that tab's request, which must ask for state 2.
        host.findViewById<ViewPager>(R.id.roomVp).currentItem = 2
        settle("the ended tab's list") { sent().size == 2 }
        assertEquals(2, sent()[1].getInt("state"))
        // The served answer is the same for every request, so the ended tab also shows 周会; the row
        // is found by climbing to its clickable ancestor.
        var row = screen.withText("周会")!!
        while (!row.hasOnClickListeners()) row = row.parent as View
        row.performClick()
        val opened = shadowOf(host).nextStartedActivity
        assertEquals(RoomIntroduceActivity::class.java.name, opened.component!!.className)
        // intentOf puts the fragment args under this extra key, and the row's roomId travels as a
        // Long.
        assertEquals(5L, opened.getBundleExtra("qmui_arch_fragment_args")!!.getLong("roomId"))
    }

    /**
     * Opens the detail screen with roomId as a Long argument; its controller is not added to
     * screens.
     */
    private fun openDetail(roomId: Long): RoomIntroduceActivity {
        val args = Bundle().apply { putLong("roomId", roomId) }
        val intent = QMUIFragmentActivity.intentOf(app, RoomIntroduceActivity::class.java, MeetIntroduceFragment::class.java, args)
        return Robolectric.buildActivity(RoomIntroduceActivity::class.java, intent).setup().get()
    }

    @Test
    fun detail_opensEntryByRoleAndTime_andEnterStartsTheMeeting() {
        serve(mapOf("GET /api/video/room/detail/5" to room(5, 0, joinType = 0), "GET /api/video/room/detail/6" to room(6, 0, joinType = 1)))
        // joinType 0: anyone may enter from 10 minutes before; 20 minutes before, the countdown runs
        logIn(8)
        val screen = openDetail(5)
        val button = screen.findViewById<TextView>(R.id.btnEnterRoom)
        // At 20 minutes before the start, the button shows the wait text.
        settle("the detail") { button.text.toString() == "会议开始前10分钟才可进入" }
        // two assistants: a "(共2人)" line above their rows
        assertEquals(1 + 2, screen.findViewById<ViewGroup>(R.id.zk_fl).childCount)
        // 9 more minutes leaves 11 before the start, still outside the 10-minute window; 2 more
        // leaves 9 and opens entry.
        looper.idleFor(Duration.ofMinutes(9))
        assertEquals("会议开始前10分钟才可进入", button.text.toString())
        looper.idleFor(Duration.ofMinutes(2))
        assertEquals("立即进入", button.text.toString())
        // joinType 1: others wait for the host
        val waiting = openDetail(6)
        settle("the other room") { waiting.window.decorView.withText("等待主持人开启会议") != null }

        // the host may enter from 30 minutes before
        logIn(7)
        val hostButton = openDetail(5).findViewById<TextView>(R.id.btnEnterRoom)
        // For the host at 20 minutes before, entry is already open, inside its 30-minute window.
        settle("the host's button") { hostButton.text.toString() == "立即进入" }
        hostButton.performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(RoomMeetActivity::class.java.name, started.component!!.className)
        assertEquals(5L, started.getLongExtra("roomID", 0))
    }

    @Test
    fun detail_withoutAJoinType_othersWaitForTheHost() {
        // The answer has no joinType at all, and a non-host then gets the same waiting text as
        // with joinType 1.
        serve(mapOf("GET /api/video/room/detail/5" to room(5, 0, joinType = 0) - "joinType"))
        logIn(8)
        val screen = openDetail(5)
        settle("the detail") { screen.findViewById<TextView>(R.id.room_title).text.toString() == "周会5" }
        assertEquals("等待主持人开启会议", screen.findViewById<TextView>(R.id.btnEnterRoom).text.toString())
    }

    @Test
    fun detail_aMeetingAReloadReportsEnded_staysEndedWhenTheCountdownWouldHaveOpenedIt() {
        serve(mapOf("GET /api/video/room/detail/5" to room(5, 0, joinType = 0)))
        logIn(8)
        val button = openDetail(5).findViewById<TextView>(R.id.btnEnterRoom)
        settle("the countdown") { button.text.toString() == "会议开始前10分钟才可进入" }
        // From now on, the detail reports state 2.
        answer("GET /api/video/room/detail/5", room(5, 2, joinType = 0))
        // Posting the room id on HostUpdate makes the open detail reload.
        LiveEventBus.get<Any>("HostUpdate").post(5L)
        settle("the ended meeting") { button.text.toString() == "会议已结束" }
        // 11 minutes on, the countdown would be inside the 10-minute window, yet the ended text
        // stays.
        looper.idleFor(Duration.ofMinutes(11))
        assertEquals("会议已结束", button.text.toString())
    }

    @Test
    fun enterJoinsTheZegoRoom_andTheHostEndsItForEveryone() {
        // Room 5 joins normally, while room 8's join gets an error body with code 700001.
        serve(mapOf("GET /api/video/room/join/5" to room(5, 1, 0), "GET /api/video/room/data/5" to mapOf("roomId" to 5),
            "GET /api/video/room/close/5" to "", "GET /api/video/room/join/8" to mapOf("\$body" to mapOf("code" to 700001, "msg" to "已结束"))))
        // a join the server refuses with one of the meeting codes closes the screen
        val refused = enter(8)
        pump("the refusal") { refused.isFinishing }

        val seen = mutableListOf<String>()
        // User 9 is already in room 5 publishing 5_9 before doctor 7 enters, and records each
        // stream change as e.g. "ADD 5_7".
        ZegoRoomRegistry.join("5", ZegoUser("9", "医9"), object : IZegoEventHandler() {
            override fun onRoomStreamUpdate(roomID: String?, updateType: ZegoUpdateType, streamList: ArrayList<ZegoStream>, extendedData: JSONObject?) {
                streamList.forEach { seen += "$updateType ${it.streamID}" }
            }
        }).publish("5_9", """{"cam":1,"mic":1}""")

        val meeting = enter(5)
        // Both the join answer and one's own publish into the room must have happened.
        pump("the join and the room") { meeting.roomMeetViewModel.joinStreams.size == 2 && "ADD 5_7" in seen }
        // One's own stream comes first, then the peer's.
        assertEquals(listOf("5_7", "5_9"), meeting.roomMeetViewModel.joinStreams.map { it.streamID })
        assertEquals("周会5", meeting.findViewById<TextView>(R.id.tvRoomName).text.toString())
        // One's own stream is published under user id 7.
        assertEquals("7", ZegoRoomRegistry.peers("5").single { it.stream?.streamID == "5_7" }.user.userID)
        pump("the room's materials") { standIn.requests.any { it.path == "/api/video/room/data/5" } }

        // the host may end the meeting for everyone: closed on the server, then the engine leaves the room
        meeting.onBackPressed()
        pump("the popup") { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.closeRoom).performClick()
        pump("the meeting to end") { meeting.isFinishing }
        // One close request reaches the server, after which only user 9 remains in the room.
        assertEquals(1, standIn.requests.count { it.path == "/api/video/room/close/5" })
        assertEquals(listOf("9"), ZegoRoomRegistry.peers("5").map { it.user.userID })
        // The peer is told that 5_7 was removed.
        pump("the stream gone for the other user") { "DELETE 5_7" in seen }
    }
}
