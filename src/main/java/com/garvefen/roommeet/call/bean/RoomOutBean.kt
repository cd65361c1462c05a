package com.garvefen.roommeet.call.bean

/**
 * 描述:离开房间
 */
data class RoomOutBean(
    var msg:String,
    var type:Int,
    var mainType:Int? = 0
)
