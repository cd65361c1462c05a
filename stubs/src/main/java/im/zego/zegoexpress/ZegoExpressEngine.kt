// Stand-in for the Zego Express video engine (no registry serves it). It keeps the state each call sets and
// fires the IZegoEventHandler callbacks a one-room service would, through ZegoRoomRegistry, the in-process
// room "server" that other users (a test or run) can join too. There is no media: nothing is captured, encoded,
// sent or drawn, and the preview and play views stay plain. Every call is reported to the
// IZegoApiCalledEventHandler as successful (error code 0), except a screen capture the user refuses
// (SCREEN_CAPTURE_REFUSED, reported once the system's answer is in: ScreenCaptureRequestActivity).
package im.zego.zegoexpress

import android.content.Intent
import android.os.Handler
import android.os.Looper
import im.zego.zegoexpress.callback.IZegoApiCalledEventHandler
import im.zego.zegoexpress.callback.IZegoEventHandler
import im.zego.zegoexpress.constants.ZegoAudioRoute
import im.zego.zegoexpress.constants.ZegoOrientation
import im.zego.zegoexpress.constants.ZegoPublishChannel
import im.zego.zegoexpress.constants.ZegoRemoteDeviceState
import im.zego.zegoexpress.constants.ZegoTrafficControlMinVideoBitrateMode
import im.zego.zegoexpress.constants.ZegoVideoSourceType
import im.zego.zegoexpress.constants.ZegoVideoStreamType
import im.zego.zegoexpress.entity.ZegoCanvas
import im.zego.zegoexpress.entity.ZegoEngineProfile
import im.zego.zegoexpress.entity.ZegoPublisherConfig
import im.zego.zegoexpress.entity.ZegoRoomConfig
import im.zego.zegoexpress.entity.ZegoSoundLevelConfig
import im.zego.zegoexpress.entity.ZegoSoundLevelInfo
import im.zego.zegoexpress.entity.ZegoUser
import im.zego.zegoexpress.entity.ZegoVideoConfig
import org.json.JSONObject

class ZegoExpressEngine private constructor(val profile: ZegoEngineProfile) {
    private var handler: IZegoEventHandler? = null
    private val main = Handler(Looper.getMainLooper())

    /** The user logged into the room, null when not logged in. */
    var peer: ZegoRoomRegistry.Peer? = null
        private set
    var streamExtraInfo = ""
        private set
    var isCameraEnabled = true
        private set
    var isMicrophoneMuted = false
        private set
    var isFrontCamera = true
        private set
    var isSpeaker = true
        private set
    var previewCanvas: ZegoCanvas? = null
        private set
    var videoConfig: ZegoVideoConfig? = null
        private set
    var videoSource = ZegoVideoSourceType.ZEGO_VIDEO_SOURCE_CAMERA
        private set
    var isScreenCapturing = false
        private set
    private var screenCaptureRequested = false
    var orientation = ZegoOrientation.ORIENTATION_0
        private set
    val playCanvases = HashMap<String, ZegoCanvas>()
    val playVideoTypes = HashMap<String, ZegoVideoStreamType>()
    var trafficControl: Int? = null
        private set
    var minVideoBitrate = 0
        private set
    private var soundLevelMonitor: Runnable? = null

    val audioRouteType get() = if (isSpeaker) ZegoAudioRoute.SPEAKER else ZegoAudioRoute.RECEIVER

    private fun called(funcName: String, errorCode: Int = 0) {
        val callback = apiCalledCallback ?: return
        main.post { callback.onApiCalledResult(errorCode, funcName, "") }
    }

    fun setEventHandler(eventHandler: IZegoEventHandler?) {
        handler = eventHandler
        called("setEventHandler")
    }

    fun loginRoom(roomID: String, user: ZegoUser, config: ZegoRoomConfig, callback: ((Int, JSONObject) -> Unit)?) {
        peer?.leave()
        val p = ZegoRoomRegistry.Peer(roomID, user, config.isUserStatusNotify) { handler }
        peer = p
        p.setCamera(if (isCameraEnabled) ZegoRemoteDeviceState.OPEN else ZegoRemoteDeviceState.DISABLE)
        p.setMic(if (isMicrophoneMuted) ZegoRemoteDeviceState.DISABLE else ZegoRemoteDeviceState.OPEN)
        p.login { callback?.invoke(0, JSONObject()) }
        called("loginRoom")
    }

    fun logoutRoom(roomID: String) {
        if (peer?.roomID == roomID) {
            peer?.leave()
            peer = null
        }
        called("logoutRoom")
    }

    /** Extra info set before publishing goes out with the stream. */
    fun setStreamExtraInfo(extraInfo: String, callback: ((Int) -> Unit)?) {
        streamExtraInfo = extraInfo
        peer?.setExtraInfo(extraInfo)
        main.post { callback?.invoke(0) }
        called("setStreamExtraInfo")
    }

    fun startPublishingStream(streamID: String, config: ZegoPublisherConfig, channel: ZegoPublishChannel) {
        peer?.publish(streamID, streamExtraInfo)
        called("startPublishingStream")
    }

    fun stopPublishingStream() {
        peer?.stopPublishing()
        called("stopPublishingStream")
    }

    fun startPlayingStream(streamID: String, canvas: ZegoCanvas) {
        playCanvases[streamID] = canvas
        peer?.play(streamID)
        called("startPlayingStream")
    }

    fun stopPlayingStream(streamID: String) {
        playCanvases.remove(streamID)
        peer?.stopPlaying(streamID)
        called("stopPlayingStream")
    }

    fun setPlayStreamVideoType(streamID: String, streamType: ZegoVideoStreamType) {
        playVideoTypes[streamID] = streamType
        called("setPlayStreamVideoType")
    }

    fun startPreview(canvas: ZegoCanvas) {
        previewCanvas = canvas
        called("startPreview")
    }

    fun stopPreview() {
        previewCanvas = null
        called("stopPreview")
    }

    fun enableCamera(enable: Boolean) {
        isCameraEnabled = enable
        peer?.setCamera(if (enable) ZegoRemoteDeviceState.OPEN else ZegoRemoteDeviceState.DISABLE)
        called("enableCamera")
    }

    fun muteMicrophone(mute: Boolean) {
        isMicrophoneMuted = mute
        peer?.setMic(if (mute) ZegoRemoteDeviceState.DISABLE else ZegoRemoteDeviceState.OPEN)
        called("muteMicrophone")
    }

    fun useFrontCamera(enable: Boolean) {
        isFrontCamera = enable
        called("useFrontCamera")
    }

    fun setAudioRouteToSpeaker(defaultToSpeaker: Boolean) {
        isSpeaker = defaultToSpeaker
        called("setAudioRouteToSpeaker")
    }

    /** Nothing is played out loud, and nothing mutes the speaker. */
    fun isSpeakerMuted() = false

    fun setVideoConfig(config: ZegoVideoConfig) {
        videoConfig = config
        called("setVideoConfig")
    }

    fun setAppOrientation(orientation: ZegoOrientation) {
        this.orientation = orientation
        called("setAppOrientation")
    }

    fun setVideoSource(source: ZegoVideoSourceType, channel: ZegoPublishChannel) {
        videoSource = source
        called("setVideoSource")
    }

    /** Asks the system for the screen (ScreenCaptureRequestActivity); capture starts once the user allows it. */
    fun startScreenCapture() {
        screenCaptureRequested = true
        profile.application?.let {
            it.startActivity(Intent(it, ScreenCaptureRequestActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    fun stopScreenCapture() {
        screenCaptureRequested = false
        isScreenCapturing = false
        called("stopScreenCapture")
    }

    fun enableTrafficControl(enable: Boolean, property: Int) {
        trafficControl = if (enable) property else null
        called("enableTrafficControl")
    }

    fun setMinVideoBitrateForTrafficControl(bitrate: Int, mode: ZegoTrafficControlMinVideoBitrateMode) {
        minVideoBitrate = bitrate
        called("setMinVideoBitrateForTrafficControl")
    }

    fun sendCustomCommand(roomID: String, command: String, toUserList: ArrayList<ZegoUser>?, callback: ((Int) -> Unit)?) {
        peer?.sendCustomCommand(command, toUserList)
        main.post { callback?.invoke(0) }
        called("sendCustomCommand")
    }

    /** Reports, every config.millisecond, the local level (0: nothing is captured) and the played streams' levels. */
    fun startSoundLevelMonitor(config: ZegoSoundLevelConfig) {
        stopSoundLevelMonitor()
        val monitor = object : Runnable {
            override fun run() {
                handler?.onCapturedSoundLevelInfoUpdate(ZegoSoundLevelInfo(0f, 0))
                handler?.onRemoteSoundLevelInfoUpdate(peer?.remoteSoundLevels() ?: HashMap())
                main.postDelayed(this, config.millisecond.toLong())
            }
        }
        soundLevelMonitor = monitor
        main.postDelayed(monitor, config.millisecond.toLong())
        called("startSoundLevelMonitor")
    }

    fun stopSoundLevelMonitor() {
        soundLevelMonitor?.let { main.removeCallbacks(it) }
        soundLevelMonitor = null
        called("stopSoundLevelMonitor")
    }

    companion object {
        private var engine: ZegoExpressEngine? = null
        private var apiCalledCallback: IZegoApiCalledEventHandler? = null

        @JvmStatic
        fun createEngine(profile: ZegoEngineProfile, eventHandler: IZegoEventHandler?): ZegoExpressEngine {
            val created = ZegoExpressEngine(profile)
            created.handler = eventHandler
            engine = created
            return created
        }

        @JvmStatic
        fun getEngine(): ZegoExpressEngine = engine!!

        /** Leaves the room and stops the monitor; the destroyed engine fires no more events. */
        @JvmStatic
        fun destroyEngine(callback: (() -> Unit)?) {
            engine?.let {
                it.stopSoundLevelMonitor()
                it.peer?.leave()
                it.peer = null
                it.handler = null
            }
            engine = null
            Handler(Looper.getMainLooper()).post { callback?.invoke() }
        }

        /** Error code of startScreenCapture when the user refuses the screen. */
        const val SCREEN_CAPTURE_REFUSED = 1020000

        /** The system's answer to the screen-capture request; a refusal leaves the capture off. */
        internal fun screenCaptureAnswered(allowed: Boolean) {
            val it = engine ?: return
            it.isScreenCapturing = allowed && it.screenCaptureRequested
            it.called("startScreenCapture", if (allowed) 0 else SCREEN_CAPTURE_REFUSED)
        }

        @JvmStatic
        fun setApiCalledCallback(callback: IZegoApiCalledEventHandler?) {
            apiCalledCallback = callback
        }
    }
}
