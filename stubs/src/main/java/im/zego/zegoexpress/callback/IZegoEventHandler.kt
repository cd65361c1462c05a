// Stand-in for the Zego Express video engine: the room and stream events, fired by ZegoRoomRegistry and
// ZegoExpressEngine on the main thread. Every method does nothing unless overridden.
package im.zego.zegoexpress.callback

import im.zego.zegoexpress.constants.ZegoPlayerState
import im.zego.zegoexpress.constants.ZegoPublisherState
import im.zego.zegoexpress.constants.ZegoRemoteDeviceState
import im.zego.zegoexpress.constants.ZegoRoomStateChangedReason
import im.zego.zegoexpress.constants.ZegoStreamQualityLevel
import im.zego.zegoexpress.constants.ZegoUpdateType
import im.zego.zegoexpress.entity.ZegoPlayStreamQuality
import im.zego.zegoexpress.entity.ZegoSoundLevelInfo
import im.zego.zegoexpress.entity.ZegoStream
import im.zego.zegoexpress.entity.ZegoUser
import org.json.JSONObject

/**
 * This stub declares only these thirteen callbacks, each with an empty body; the Zego Express
 * SDK's handler declares many more, which are also empty unless overridden.
 */
abstract class IZegoEventHandler {
    open fun onRoomStateChanged(roomID: String, reason: ZegoRoomStateChangedReason, errorCode: Int, extendedData: JSONObject) {}
    open fun onRoomUserUpdate(roomID: String?, updateType: ZegoUpdateType, userList: ArrayList<ZegoUser>) {}
    open fun onRoomStreamUpdate(roomID: String?, updateType: ZegoUpdateType, streamList: ArrayList<ZegoStream>, extendedData: JSONObject?) {}
    open fun onRoomStreamExtraInfoUpdate(roomID: String?, streamList: ArrayList<ZegoStream>) {}
    open fun onPublisherStateUpdate(streamID: String, state: ZegoPublisherState, errorCode: Int, extendedData: JSONObject) {}
    open fun onPlayerStateUpdate(streamID: String, state: ZegoPlayerState, errorCode: Int, extendedData: JSONObject) {}
    open fun onPlayerQualityUpdate(streamID: String?, quality: ZegoPlayStreamQuality?) {}
    open fun onNetworkQuality(userID: String, upstreamQuality: ZegoStreamQualityLevel, downstreamQuality: ZegoStreamQualityLevel) {}
    open fun onRemoteCameraStateUpdate(streamID: String, state: ZegoRemoteDeviceState) {}
    open fun onRemoteMicStateUpdate(streamID: String, state: ZegoRemoteDeviceState) {}
    open fun onCapturedSoundLevelInfoUpdate(soundLevelInfo: ZegoSoundLevelInfo) {}
    open fun onRemoteSoundLevelInfoUpdate(soundLevelInfos: HashMap<String, ZegoSoundLevelInfo>) {}
    open fun onIMRecvCustomCommand(roomID: String, fromUser: ZegoUser, command: String) {}
}
