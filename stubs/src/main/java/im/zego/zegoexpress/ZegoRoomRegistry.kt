// Stand-in for the Zego Express video engine: the room "server" of the stand-in, in process. Each user in a
// room is a Peer: ZegoExpressEngine logs its user in through here, and a test or run can join a second user with
// join() to publish a stream, change its camera/mic/extra info, send or receive custom commands, and leave.
// There is no media: streams carry only their ID, user and extra info. Events reach each peer's
// IZegoEventHandler posted to the main thread, in the order a room service sends them.
package im.zego.zegoexpress

import android.os.Handler
import android.os.Looper
import im.zego.zegoexpress.callback.IZegoEventHandler
import im.zego.zegoexpress.constants.ZegoPlayerState
import im.zego.zegoexpress.constants.ZegoPublisherState
import im.zego.zegoexpress.constants.ZegoRemoteDeviceState
import im.zego.zegoexpress.constants.ZegoRoomStateChangedReason
import im.zego.zegoexpress.constants.ZegoUpdateType
import im.zego.zegoexpress.entity.ZegoSoundLevelInfo
import im.zego.zegoexpress.entity.ZegoStream
import im.zego.zegoexpress.entity.ZegoUser
import org.json.JSONObject

object ZegoRoomRegistry {
    /** Error code of a kick-out because the same user logged into the room again. */
    const val KICK_OUT_LOGIN_ELSEWHERE = 1002050

    private val rooms = HashMap<String, MutableList<Peer>>()
    private val main get() = Handler(Looper.getMainLooper())

    /** Joins [user] to [roomID] as another participant; [handler] receives that user's events. */
    fun join(roomID: String, user: ZegoUser, handler: IZegoEventHandler? = null, userStatusNotify: Boolean = true): Peer =
        Peer(roomID, user, userStatusNotify) { handler }.also { it.login() }

    /** Empties every room, as a fresh server would be (e.g. in a test's setUp). */
    fun clear() = rooms.clear()

    fun peers(roomID: String): List<Peer> = rooms[roomID]?.toList() ?: emptyList()

    /** The server removes [userID] from the room; customKickoutMessage reaches it as "custom_kickout_message". */
    fun kickOut(roomID: String, userID: String, errorCode: Int, customKickoutMessage: String? = null) {
        peers(roomID).filter { it.user.userID == userID }.forEach { it.kickOut(errorCode, customKickoutMessage) }
    }

    class Peer internal constructor(val roomID: String, val user: ZegoUser, val userStatusNotify: Boolean,
               private val handler: () -> IZegoEventHandler?) {
        var stream: ZegoStream? = null
            private set
        var camera = ZegoRemoteDeviceState.OPEN
            private set
        var mic = ZegoRemoteDeviceState.OPEN
            private set
        /** No audio is captured: the level heard from this user is what a test or run sets here. */
        var soundLevel = 0f
        val playing = LinkedHashSet<String>()
        val inRoom get() = rooms[roomID]?.contains(this) == true

        /** The other users of the room; none once this one has left. */
        private fun others() = if (inRoom) peers(roomID).filter { it !== this } else emptyList()

        /** Each event carries the stream as it is when the event is sent. */
        private fun ZegoStream.sent(): ZegoStream {
            val s = this
            return ZegoStream().also { it.user = s.user; it.streamID = s.streamID; it.extraInfo = s.extraInfo }
        }

        private fun post(event: IZegoEventHandler.() -> Unit) {
            main.post { handler()?.event() }
        }

        /** [loggedIn] runs, posted, right after the room state reaches LOGINED. */
        internal fun login(loggedIn: () -> Unit = {}) {
            peers(roomID).filter { it.user.userID == user.userID }.forEach { it.kickOut(KICK_OUT_LOGIN_ELSEWHERE, null) }
            val others = peers(roomID)
            rooms.getOrPut(roomID) { ArrayList() }.add(this)
            post { onRoomStateChanged(roomID, ZegoRoomStateChangedReason.LOGINING, 0, JSONObject()) }
            post { onRoomStateChanged(roomID, ZegoRoomStateChangedReason.LOGINED, 0, JSONObject()) }
            main.post(loggedIn)
            if (userStatusNotify && others.isNotEmpty()) {
                post { onRoomUserUpdate(roomID, ZegoUpdateType.ADD, ArrayList(others.map { it.user })) }
            }
            val streams = others.mapNotNull { it.stream?.sent() }
            if (streams.isNotEmpty()) {
                post { onRoomStreamUpdate(roomID, ZegoUpdateType.ADD, ArrayList(streams), JSONObject()) }
            }
            others.filter { it.userStatusNotify }.forEach {
                it.post { onRoomUserUpdate(roomID, ZegoUpdateType.ADD, arrayListOf(user)) }
            }
        }

        fun publish(streamID: String, extraInfo: String = "") {
            val s = ZegoStream().also { it.user = user; it.streamID = streamID; it.extraInfo = extraInfo }
            stream = s
            post { onPublisherStateUpdate(streamID, ZegoPublisherState.PUBLISH_REQUESTING, 0, JSONObject()) }
            post { onPublisherStateUpdate(streamID, ZegoPublisherState.PUBLISHING, 0, JSONObject()) }
            others().forEach {
                val sent = s.sent()
                it.post { onRoomStreamUpdate(roomID, ZegoUpdateType.ADD, arrayListOf(sent), JSONObject()) }
                if (streamID in it.playing) it.playStarted(s, this)
            }
        }

        fun setExtraInfo(extraInfo: String) {
            val s = stream ?: return
            s.extraInfo = extraInfo
            others().forEach {
                val sent = s.sent()
                it.post { onRoomStreamExtraInfoUpdate(roomID, arrayListOf(sent)) }
            }
        }

        fun stopPublishing() {
            val s = stream ?: return
            stream = null
            post { onPublisherStateUpdate(s.streamID, ZegoPublisherState.NO_PUBLISH, 0, JSONObject()) }
            others().forEach {
                it.post { onRoomStreamUpdate(roomID, ZegoUpdateType.DELETE, arrayListOf(s), JSONObject()) }
                if (s.streamID in it.playing) {
                    it.post { onPlayerStateUpdate(s.streamID, ZegoPlayerState.PLAY_REQUESTING, 0, JSONObject()) }
                }
            }
        }

        /** Playing a stream not yet published waits for it, as a player retrying would. */
        fun play(streamID: String) {
            playing.add(streamID)
            post { onPlayerStateUpdate(streamID, ZegoPlayerState.PLAY_REQUESTING, 0, JSONObject()) }
            others().firstOrNull { it.stream?.streamID == streamID }?.let { playStarted(it.stream!!, it) }
        }

        private fun playStarted(s: ZegoStream, publisher: Peer) {
            post { onPlayerStateUpdate(s.streamID, ZegoPlayerState.PLAYING, 0, JSONObject()) }
            post { onRemoteCameraStateUpdate(s.streamID, publisher.camera) }
            post { onRemoteMicStateUpdate(s.streamID, publisher.mic) }
        }

        fun stopPlaying(streamID: String) {
            if (playing.remove(streamID)) {
                post { onPlayerStateUpdate(streamID, ZegoPlayerState.NO_PLAY, 0, JSONObject()) }
            }
        }

        fun setCamera(state: ZegoRemoteDeviceState) {
            camera = state
            val s = stream ?: return
            others().filter { s.streamID in it.playing }.forEach { it.post { onRemoteCameraStateUpdate(s.streamID, state) } }
        }

        fun setMic(state: ZegoRemoteDeviceState) {
            mic = state
            val s = stream ?: return
            others().filter { s.streamID in it.playing }.forEach { it.post { onRemoteMicStateUpdate(s.streamID, state) } }
        }

        /** To every other user in the room when [toUserList] is null, else to those listed. */
        fun sendCustomCommand(command: String, toUserList: List<ZegoUser>?) {
            others().filter { p -> toUserList == null || toUserList.any { it.userID == p.user.userID } }
                .forEach { it.post { onIMRecvCustomCommand(roomID, user, command) } }
        }

        /** The sound heard on each stream this user plays, as a sound level monitor reports it. */
        fun remoteSoundLevels(): HashMap<String, ZegoSoundLevelInfo> {
            val levels = HashMap<String, ZegoSoundLevelInfo>()
            others().forEach { p ->
                val s = p.stream
                if (s != null && s.streamID in playing) {
                    val level = if (p.mic == ZegoRemoteDeviceState.OPEN) p.soundLevel else 0f
                    levels[s.streamID] = ZegoSoundLevelInfo(level, if (level > 0f) 1 else 0)
                }
            }
            return levels
        }

        fun leave() {
            if (!inRoom) return
            remove()
            post { onRoomStateChanged(roomID, ZegoRoomStateChangedReason.LOGOUT, 0, JSONObject()) }
        }

        internal fun kickOut(errorCode: Int, customKickoutMessage: String?) {
            if (!inRoom) return
            remove()
            val data = JSONObject()
            if (customKickoutMessage != null) data.put("custom_kickout_message", customKickoutMessage)
            post { onRoomStateChanged(roomID, ZegoRoomStateChangedReason.KICK_OUT, errorCode, data) }
        }

        private fun remove() {
            stopPublishing()
            playing.clear()
            val others = others()
            rooms[roomID]?.remove(this)
            others.filter { it.userStatusNotify }.forEach {
                it.post { onRoomUserUpdate(roomID, ZegoUpdateType.DELETE, arrayListOf(user)) }
            }
        }
    }
}
