/*
 * Bundles host data with optional open data and user list; roomId comes after the defaulted
 * fields, so a call that leaves those out must pass roomId by name.
 */
package com.garvefen.roommeet.call.bean

data class RoomMeetSource(
    var hostData: String,
    var openData: String? = null,
    var openUserInfo: List<OpenUserInfo>? = null,
    val roomId: Int
)
