/*
 * Wraps one integer video state as a ZegoMessageContent message payload.
 */
package com.garvefen.roommeet.call.bean

data class VideoCommand(
    var state: Int
) : ZegoMessageContent()
