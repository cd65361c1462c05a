/*
 * Immutable record of one participant's profile, role and whether they host.
 */
package com.garvefen.roommeet.call.bean

data class Audience(
    val age: Int,
    val headPortrait: String,
    val isHost: Boolean,
    val roleName: String,
    val sex: String,
    val userId: Int,
    val userName: String,
    val userType: Int
)
