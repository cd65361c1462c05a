/*
 * Drives a meeting in RoomMeetActivity while a second user sits in Zego room "5" through
 * ZegoRoomRegistry. That user's handler turns every custom command and stream extra-info update it
 * receives into a short string, so tests can check what the screen sent to the room. Each test
 * serves the join answer, adds the peer and calls enter. It then pumps until joinStreams lists
 * both streams, and taps the bottom bar, the member dialog or the latest dialog. After each tap it
 * pumps again until the peer's record, the engine's flags or the recorded requests change. Before
 * each test the registry is cleared and doctor 7 is logged in.
 */
package com.garvefen.roommeet.call

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garvefen.common.im.ImConnectListener
import com.garvefen.common.im.bean.RoomRemindContent
import com.garvefen.roommeet.R
import com.garvefen.roommeet.call.activity.RoomMeetActivity
import com.garvefen.roommeet.call.fragment.MemberFragment
import im.zego.zegoexpress.ZegoRoomRegistry
import im.zego.zegoexpress.callback.IZegoEventHandler
import im.zego.zegoexpress.entity.ZegoStream
import im.zego.zegoexpress.entity.ZegoUser
import io.rong.imlib.RongIMClient
import io.rong.imlib.RongRelay
import io.rong.imlib.model.Conversation.ConversationType
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Date

/**
 * In a meeting: one's own mic, camera, speaker and camera side; the host's commands to all or to one
 * member (sent as Zego custom commands); a member answering them; the start reminder from the IM.
 */
@RunWith(RobolectricTestRunner::class)
class RoomMeetControlTest : MeetingTest() {

    @Before
    fun setUp() {
        ZegoRoomRegistry.clear()
        logIn(7)
    }

    /** The join's answer; [owner] is the user entering. */
    private fun room(owner: Int) = mapOf("roomId" to 5, "roomName" to "周会", "state" to 1, "roomToken" to "tk",
        "owner" to member(owner, owner == 7), "members" to listOf(member(7, true), member(9, false)))

    /** Another user in Zego room "5", publishing [streamID]; [heard] gets the commands and extra info it receives. */
    private fun peer(id: Int, heard: MutableList<String>) = ZegoRoomRegistry.join("5", ZegoUser("$id", "医$id"), object : IZegoEventHandler() {
        override fun onIMRecvCustomCommand(roomID: String, fromUser: ZegoUser, command: String) {
            // The command's extra field is itself a JSON string, so it is parsed a second time.
            val extra = JSONObject(JSONObject(command).getString("extra"))
            // opt gives null for a missing state, and the cast gives null for a missing or
            // non-string overToken, so only present parts are joined: a host command with state 0
            // and token ot1 records "host 0 ot1", and one with only a state records e.g. "refuse
            // 1".
            heard += listOfNotNull(JSONObject(command).getString("msgType"), extra.opt("state"), extra.opt("overToken") as? String).joinToString(" ")
        }
        override fun onRoomStreamExtraInfoUpdate(roomID: String?, streamList: ArrayList<ZegoStream>) {
            // Records a stream id with its cam and mic flags, e.g. "5_7 cam=1 mic=0"; in these
            // tests 0 means on and 1 off, as unmuting yields mic=0 with the engine's mic no longer
            // muted.
            streamList.forEach { JSONObject(it.extraInfo).let { d -> heard += "${it.streamID} cam=${d.getInt("cam")} mic=${d.getInt("mic")}" } }
        }
    }).also { it.publish("5_$id", """{"cam":1,"mic":1}""") }

    /**
     * Builds a command in the shape the peer parses: extra is passed as a string, so it ends up as
     * JSON text nested in the outer JSON.
     */
    private fun command(type: String, extra: String) = JSONObject().put("msgType", type).put("extra", extra).toString()

    /** Taps the view showing [text] (or the row holding it) under [root]. */
    private fun tap(text: String, root: () -> View) {
        // Waits for the text, then climbs from the view holding it to the first ancestor with a
        // click listener, since rows rather than their labels may take the click; the cast fails
        // at the top of the tree if no view has a listener.
        pump("'$text'") { root().withText(text) != null }
        var view = root().withText(text)!!
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
    }

    private fun popup(title: String): View {
        // Only the latest dialog is checked, and it must be showing and contain the title, so an
        // older dialog never satisfies the wait.
        pump("the popup '$title'") { ShadowDialog.getLatestDialog()?.let { it.isShowing && it.window!!.decorView.withText(title) != null } == true }
        return ShadowDialog.getLatestDialog().window!!.decorView
    }

    @Test
    fun ownMicCameraSpeakerAndCameraSide_reachTheEngineAndTheRoom() {
        serve(mapOf("GET /api/video/room/join/5" to room(7)))
        val heard = mutableListOf<String>()
        peer(9, heard)
        val meeting = enter(5)
        // Both one's own stream and the peer's must be listed before the bar is used.
        pump("the meeting") { meeting.roomMeetViewModel.joinStreams.size == 2 }
        val engine = meeting.roomMeetViewModel.engine!!
        val bar = { meeting.findViewById<View>(R.id.room_botoom_view) }
        // one enters muted and with the camera off
        assertTrue(engine.isMicrophoneMuted)
        tap("取消静音", bar)
        // The mic state reaches the peer through the stream's extra info, so the peer's record is
        // awaited before the engine is checked.
        pump("the mic on") { "5_7 cam=1 mic=0" in heard }
        assertFalse(engine.isMicrophoneMuted)
        tap("打开视频", bar)
        pump("the camera on") { "5_7 cam=0 mic=0" in heard }
        assertTrue(engine.isCameraEnabled)
        // The bar's labels change after the states do, so they get their own wait.
        pump("the new labels") { bar().withText("静音") != null && bar().withText("关闭视频") != null }
        meeting.findViewById<View>(R.id.switch_out_audio).performClick()
        assertFalse(engine.isSpeaker)
        // the camera side switch is behind 更多
        tap("更多", bar)
        tap("翻转", bar)
        assertFalse(engine.isFrontCamera)
        // the hide button folds the bottom panel away
        meeting.findViewById<View>(R.id.btnPreState).performClick()
        assertEquals(View.GONE, bar().visibility)
    }

    @Test
    fun hostMutesAll_thenAsksOneMember_makesItHost_andRemovesIt() {
        // Besides the join, the server hands out over-token ot1 for the host handover and answers
        // the removal of member 9 with an empty body.
        serve(mapOf("GET /api/video/room/join/5" to room(7), "GET /api/video/room/over/token/5" to mapOf("overToken" to "ot1", "timeOut" to 60),
            "GET /api/video/room/close/5/9" to ""))
        val heard = mutableListOf<String>()
        peer(9, heard)
        val meeting = enter(5)
        pump("the meeting") { meeting.roomMeetViewModel.joinStreams.size == 2 }
        val bar = { meeting.findViewById<View>(R.id.room_botoom_view) }
        tap("更多", bar)
        tap("成员管理", bar)
        val members = { meeting.dialogManagerCenter.memberDialog!! }
        // The header counts both members in the meeting.
        pump("the member list") { members().withText("会议中(2)") != null }
        // mute all asks first; all cameras on, cancelled, sends nothing
        members().findViewById<View>(R.id.btnCloseMic).performClick()
        // Mute-all is sent only after the confirm popup; the first entry heard comes from it.
        popup("全员静音确认").findViewById<View>(R.id.tvConfirm).performClick()
        pump("the mute-all command") { heard.isNotEmpty() }
        members().findViewById<View>(R.id.btnOpenVideo).performClick()
        // Cancelled, so the list of three commands checked below holds no camera command.
        popup("全员视频开启确认").findViewById<View>(R.id.tvCancel).performClick()

        // one's own row opens nothing; another's opens its actions (its mic is off: ask to open it)
        tap("医7", members)
        assertNull(meeting.dialogManagerCenter.deviceActionDialog)
        tap("医9", members)
        // The same popup stays open after the mic action, so it is looked up again by its title
        // for the host action.
        popup("开启麦克风").findViewById<View>(R.id.llMicSet).performClick()
        popup("开启麦克风").findViewById<View>(R.id.llHostSet).performClick()
        // Confirming fetches the over token from the server and sends it inside the host command.
        popup("确定将医9设置成主持人?").findViewById<View>(R.id.tvConfirm).performClick()
        pump("the host handover") { heard.size == 3 }
        // Mute-all as "mic 1", the request to open member 9's mic as "mic 0", then the handover
        // carrying the token.
        assertEquals(listOf("mic 1", "mic 0", "host 0 ot1"), heard)
        tap("医9", members)
        // Removal goes to the server, not the room, so the close request is what is waited for.
        popup("开启麦克风").findViewById<View>(R.id.tvRemove).performClick()
        pump("the removal") { standIn.requests.any { it.path == "/api/video/room/close/5/9" } }
    }

    @Test
    fun theMemberList_isRestoredWhenTheSystemRecreatesTheMeeting() {
        serve(mapOf("GET /api/video/room/join/5" to room(7)))
        peer(9, mutableListOf())
        val meeting = enter(5)
        pump("the meeting") { meeting.roomMeetViewModel.joinStreams.size == 2 }
        val bar = { meeting.findViewById<View>(R.id.room_botoom_view) }
        tap("更多", bar)
        tap("成员管理", bar)
        pump("the member list") { meeting.dialogManagerCenter.memberDialog!!.withText("会议中(2)") != null }

        // the system brings the screen back from its saved state; the join answers once it is up
        val gate = holdTheJoin()
        @Suppress("UNCHECKED_CAST")
        val again = (screens.last() as ActivityController<RoomMeetActivity>).recreate().get()
        gate.countDown()
        // Exactly two MemberFragment instances must exist again, neither lost nor duplicated by
        // the restore.
        assertEquals(2, again.supportFragmentManager.fragments.filterIsInstance<MemberFragment>().size)
    }

    @Test
    fun memberRefusesTheMic_acceptsTheCamera_andTakesOverAsHost() {
        // Member 9 enters as owner but not host; the server takes the over token by POST and
        // answers the reload's detail request.
        serve(mapOf("GET /api/video/room/join/5" to room(9), "POST /api/video/room/overToken/5/ot1" to "",
            "GET /api/video/room/detail/5" to room(9)))
        val heard = mutableListOf<String>()
        // Doctor 7 is the peer here and aims each command at user 9 only.
        val host = peer(7, heard)
        val meeting = enter(5)
        pump("the meeting") { meeting.roomMeetViewModel.joinStreams.size == 2 }
        val me = listOf(ZegoUser("9", "医9"))
        // Mic state 0 asks the member to unmute, which waits for an answer in a popup.
        host.sendCustomCommand(command("mic", """{"state":0}"""), me)
        popup("主持人医7请求您取消静音").findViewById<View>(R.id.tvCancel).performClick()
        // Cancelling sends a refusal, and the mic stays muted.
        pump("the refusal") { "refuse 1" in heard }
        assertTrue(meeting.roomMeetViewModel.muteMicrophone)

        host.sendCustomCommand(command("cam", """{"state":0}"""), me)
        popup("主持人医7请求您开启视频").findViewById<View>(R.id.tvConfirm).performClick()
        // Accepting turns the camera on (cam=0) while the mic stays off (mic=1).
        pump("the camera on") { "5_9 cam=0 mic=1" in heard }
        // closing needs no answer
        host.sendCustomCommand(command("cam", """{"state":1}"""), me)
        pump("the camera off") { "5_9 cam=1 mic=1" in heard }
        assertFalse(meeting.roomMeetViewModel.cameraEnable)

        // handed the host role: the token goes to the server, then everyone is told to reload
        host.sendCustomCommand(command("host", """{"state":0,"overToken":"ot1"}"""), me)
        // Only the popup's appearance is awaited; the handover goes on without a tap on it.
        popup("您已成为主持人")
        pump("the reload") { heard.any { it.startsWith("reload") } }
        assertTrue(standIn.requests.any { it.method == "POST" && it.path == "/api/video/room/overToken/5/ot1" })
    }

    @Test
    fun startReminder_popsUpOverTheTopScreen_andJoinLeavesTheCurrentMeeting() {
        // No HTTP answers are needed, because the reminder arrives through the IM relay.
        serve(mapOf())
        // Starts from an empty relay and connects user 7 with a token the relay issues.
        RongRelay.reset()
        RongIMClient.connect(RongRelay.issueToken("7"), ImConnectListener())
        // A plain activity on top receives the reminder popup, and the meeting gets started from
        // it.
        val below = Robolectric.buildActivity(Activity::class.java).setup().also { screens += it }.get()
        val at = 1_700_000_000_000L
        // A system message from user 9 with operate 5 about room 6, starting at the fixed time at.
        fun remind() = RongRelay.deliver(ConversationType.SYSTEM, "9", "9", RoomRemindContent().apply {
            msgType = "TYPE_MEETING:MEETING"; operate = 5; roomId = 6L; roomTime = at; roomName = "周会6"
        })
        remind()
        val shown = popup("周会6")
        // The start time shows in pattern yyyy/MM/dd-HH:mm in the default zone.
        assertEquals(SimpleDateFormat("yyyy/MM/dd-HH:mm").format(Date(at)), shown.findViewById<TextView>(R.id.roomTimeVal).text.toString())
        shown.findViewById<View>(R.id.tvCancel).performClick()
        looper.idle()
        // Cancel starts nothing.
        assertNull(shadowOf(below).nextStartedActivity)

        // inside another meeting (its join failed but the screen stays), joining leaves it first
        val meeting = enter(8)
        remind()
        popup("周会6").findViewById<View>(R.id.tvConfirm).performClick()
        // Confirming finishes the current meeting and starts RoomMeetActivity for room 6 from the
        // top screen.
        assertTrue(meeting.isFinishing)
        val started = shadowOf(below).nextStartedActivity
        assertEquals(RoomMeetActivity::class.java.name, started.component!!.className)
        assertEquals(6L, started.getLongExtra("roomID", 0))
    }

    @Test
    fun aTappedTileSwapsWithTheMainView_andItsStreamKeepsPlayingThere() {
        serve(mapOf("GET /api/video/room/join/5" to room(7)))
        peer(9, mutableListOf())
        val meeting = enter(5)
        // joinStreams is the live list the swap reorders: index 0 is the main view's stream, and
        // the tile at adapter position 0 shows index 1.
        val streams = meeting.roomMeetViewModel.joinStreams
        pump("the meeting") { streams.size == 2 }
        val tiles = meeting.findViewById<RecyclerView>(R.id.rvPreView)
        // two swaps, so the other member's stream comes to the main view once, from the tile that showed it
        repeat(2) {
            val moved = streams[1].streamID
            pump("the tile") { tiles.findViewHolderForAdapterPosition(0) != null }
            tiles.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            // Waits for the new order, the rebound tile and the end of the item animation, so the
            // next click lands on a settled row.
            pump("the swap") { streams[0].streamID == moved && tiles.findViewHolderForAdapterPosition(0) != null && tiles.itemAnimator?.isRunning != true }
            // Only on the swap that brings 5_9 to the main view, the engine must still hold a play
            // canvas keyed by that stream id.
            if (moved == "5_9") assertTrue(meeting.roomMeetViewModel.engine!!.playCanvases.containsKey(moved))
        }
    }
}
