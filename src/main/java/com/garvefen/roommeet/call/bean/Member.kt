/*
 * Unlike HostAssistant, every field here is non-null and immutable, and it adds a top flag.
 */
package com.garvefen.roommeet.call.bean

data class Member(
    val age: Int,
    val headPortrait: String,
    val isHost: Boolean,
    val roleName: String,
    val sex: String,
    val userId: Int,
    val top: Boolean,
    val userName: String,
    val userType: Int
)
