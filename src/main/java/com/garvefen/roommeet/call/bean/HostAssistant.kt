/*
 * Holds one user's profile and host flag; age and sex are nullable and can be reassigned, while
 * every other field is fixed.
 */
package com.garvefen.roommeet.call.bean

data class HostAssistant(
    var age: Int?,
    val headPortrait: String,
    val isHost: Boolean,
    val roleName: String,
    var sex: String?,
    val userId: Int,
    val userName: String,
    val userType: Int
)
