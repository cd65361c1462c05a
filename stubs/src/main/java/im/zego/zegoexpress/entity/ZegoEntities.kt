// Stand-in for the Zego Express video engine: the entities the project uses (see ZegoExpressEngine.kt).
package im.zego.zegoexpress.entity

import android.app.Application
import im.zego.zegoexpress.constants.ZegoScenario
import im.zego.zegoexpress.constants.ZegoVideoCodecID
import im.zego.zegoexpress.constants.ZegoViewMode

class ZegoUser(var userID: String, var userName: String)

class ZegoStream {
    lateinit var user: ZegoUser
    var streamID: String = ""
    var extraInfo: String = ""
}

/** The view the engine would render into; the stand-in draws nothing, so the view stays plain. */
class ZegoCanvas(var view: Any?) {
    var viewMode = ZegoViewMode.ASPECT_FIT
    var backgroundColor = 0
}

class ZegoEngineProfile {
    var appID: Long = 0
    var scenario = ZegoScenario.DEFAULT
    var application: Application? = null
}

class ZegoRoomConfig {
    var token: String = ""
    var isUserStatusNotify = false
}

class ZegoPublisherConfig {
    var roomID: String = ""
}

class ZegoVideoConfig {
    var codecID = ZegoVideoCodecID.DEFAULT
    var captureWidth = 0
    var captureHeight = 0
    var encodeWidth = 0
    var encodeHeight = 0

    fun setCaptureResolution(width: Int, height: Int) {
        captureWidth = width
        captureHeight = height
    }

    fun setEncodeResolution(width: Int, height: Int) {
        encodeWidth = width
        encodeHeight = height
    }
}

class ZegoSoundLevelConfig {
    var millisecond = 100
    var enableVAD = false
}

/** vad is 1 when voice is detected. */
class ZegoSoundLevelInfo(var soundLevel: Float, var vad: Int)

/** The stand-in has no network, so it reports no quality. */
class ZegoPlayStreamQuality
