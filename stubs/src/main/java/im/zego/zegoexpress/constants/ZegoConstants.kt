// Stand-in for the Zego Express video engine: the constants the project uses (see ZegoExpressEngine.kt).
package im.zego.zegoexpress.constants

enum class ZegoScenario { DEFAULT }

enum class ZegoPublishChannel { MAIN }

enum class ZegoUpdateType { ADD, DELETE }

enum class ZegoRoomStateChangedReason { LOGINING, LOGINED, LOGOUT, KICK_OUT }

enum class ZegoPublisherState { NO_PUBLISH, PUBLISH_REQUESTING, PUBLISHING }

enum class ZegoPlayerState { NO_PLAY, PLAY_REQUESTING, PLAYING }

/** OPEN is 0: the project stores these values in its stream extra info and tests them against 0. */
enum class ZegoRemoteDeviceState(private val value: Int) {
    OPEN(0), DISABLE(1);

    fun value() = value
}

enum class ZegoStreamQualityLevel { EXCELLENT, GOOD, MEDIUM, BAD, DIE }

enum class ZegoOrientation { ORIENTATION_0, ORIENTATION_90, ORIENTATION_180, ORIENTATION_270 }

enum class ZegoVideoCodecID { DEFAULT, H264_DUAL_STREAM }

enum class ZegoVideoSourceType { ZEGO_VIDEO_SOURCE_CAMERA, ZEGO_VIDEO_SOURCE_SCREEN_CAPTURE }

enum class ZegoVideoStreamType { DEFAULT, SMALL, BIG }

enum class ZegoViewMode { ASPECT_FIT, ASPECT_FILL }

enum class ZegoAudioRoute { SPEAKER, RECEIVER }

enum class ZegoTrafficControlProperty(private val value: Int) {
    ADAPTIVE_FPS(1);

    fun value() = value
}

enum class ZegoTrafficControlMinVideoBitrateMode { NO_VIDEO, ULTRA_LOW_FPS }
