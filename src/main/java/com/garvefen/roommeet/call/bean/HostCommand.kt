/*
 * Carries an optional state and overToken as ZegoMessageContent; both default to null, so
 * HostCommand() with no arguments is valid.
 */
package com.garvefen.roommeet.call.bean

data class HostCommand(var state: Int? = null, var overToken: String? = null) : ZegoMessageContent() {
}
