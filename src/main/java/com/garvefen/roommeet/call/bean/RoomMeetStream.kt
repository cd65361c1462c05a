package com.garvefen.roommeet.call.bean

/**
 * 描述:房间内参与会议的流
 */
data class RoomMeetStream(
    var streamID:String,
    var tag:Int,
    var member: Member?,
    var zegoDevice: ZegoDevice
)
