/*
 * Has the same fields as HostAssistant but is a separate type, so a value of one cannot be passed
 * where the other is expected.
 */
package com.garvefen.roommeet.call.bean

data class HostInnerAssistant(
    var age: Int?,
    val headPortrait: String,
    val isHost: Boolean,
    val roleName: String,
    var sex: String?,
    val userId: Int,
    val userName: String,
    val userType: Int
)
