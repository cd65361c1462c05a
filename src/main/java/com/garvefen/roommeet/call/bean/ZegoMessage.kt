/*
 * Pairs a message type string with an extra string payload.
 */
package com.garvefen.roommeet.call.bean

/**
 * Both fields are required, non-null and can be reassigned after construction.
 */
data class ZegoMessage(
    var msgType:String,
    var extra:String
)
