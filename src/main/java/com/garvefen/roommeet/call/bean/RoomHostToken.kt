/*
 * Pairs the overToken string with an integer timeOut; both are read-only.
 */
package com.garvefen.roommeet.call.bean

data class RoomHostToken(
    val overToken: String,
    val timeOut: Int
)
