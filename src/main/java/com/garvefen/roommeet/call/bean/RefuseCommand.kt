package com.garvefen.roommeet.call.bean

/**
 * Wraps one mutable state code as a ZegoMessageContent subtype; data-class equality compares only
 * state.
 */
data class RefuseCommand(var state: Int):ZegoMessageContent()
