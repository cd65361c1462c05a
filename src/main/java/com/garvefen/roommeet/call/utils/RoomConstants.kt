/*
 * Holds the two string keys HostUpdate and exitRoomEvent as shared constants.
 */
package com.garvefen.roommeet.call.utils

class RoomConstants {
    companion object{
        const val HostUpdate = "HostUpdate"
        const val exitRoomEvent = "exitRoomEvent"
    }
}
