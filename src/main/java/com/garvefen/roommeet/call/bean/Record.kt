/*
 * Holds one room entry: host, room name and id, state code with its display name, and estimated
 * time.
 */
package com.garvefen.roommeet.call.bean

data class Record(
    val estimateTime: Long,
    val hostHeadPortrait: String,
    val hostId: Int,
    val hostName: String,
    val roomId: Long,
    val roomName: String,
    val state: Int,
    val stateName: String
)
