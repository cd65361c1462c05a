/*
 * Wraps one required, mutable Int state as ZegoMessageContent; unlike HostCommand, it has no
 * default value.
 */
package com.garvefen.roommeet.call.bean

data class MicCommand(var state: Int) : ZegoMessageContent()
