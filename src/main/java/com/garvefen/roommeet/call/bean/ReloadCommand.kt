package com.garvefen.roommeet.call.bean

/**
 * Wraps one mutable state code as a ZegoMessageContent subtype, shaped like RefuseCommand.
 */
data class ReloadCommand(var state: Int):ZegoMessageContent()
