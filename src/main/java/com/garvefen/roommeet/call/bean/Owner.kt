/*
 * Holds one user's profile as non-null, read-only fields, with no Parcelable support.
 */
package com.garvefen.roommeet.call.bean

data class Owner(
    val age: Int,
    val headPortrait: String,
    val isHost: Boolean,
    val roleName: String,
    val sex: String,
    val userId: Int,
    val userName: String,
    val userType: Int
)
