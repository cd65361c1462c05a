/*
 * Checks that the app's custom IM contents survive serialisation. A RoomRemindContent is filled
 * in, then rebuilt both from its encode() bytes and from a Parcel, and every field is compared. A
 * HealthCustomerMessage is parsed from server-style JSON bytes with a nested data object, passed
 * through a Parcel, and its top-level and nested fields are read back.
 */
package com.garvefen.common.im

import android.app.Application
import android.os.Parcel
import android.os.Parcelable
import com.garvefen.common.im.bean.HealthCustomerMessage
import com.garvefen.common.im.bean.RoomRemindContent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The app's custom IM contents come back whole from the bytes they travel as and from a Parcel.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ImMessageCodecTest {

    /**
     * Writes the value, rewinds to 0 because writing leaves the position at the end, and rebuilds
     * it with the given creator. The finally block recycles the parcel even when the creator
     * throws.
     */
    private fun <T : Parcelable> parcelled(value: T, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        try {
            value.writeToParcel(parcel, 0)
            parcel.setDataPosition(0)
            return creator.createFromParcel(parcel)
        } finally {
            parcel.recycle()
        }
    }

    @Test
    fun customMessagesSurviveEncodeDecodeAndParcel() {
        val remind = RoomRemindContent().apply {
            msgType = "TYPE_MEETING:MEETING"
            operate = 5
            roomId = 42L
            roomTime = 1_700_000_000_000L
            roomName = "周会"
        }
        // Both round-trip paths go through one assertion. roomTime (1_700_000_000_000) lies beyond
        // the Int range, so it would not come back unchanged if it were narrowed to an Int on the
        // way.
        for (back in listOf(RoomRemindContent(remind.encode()), parcelled(remind, RoomRemindContent.CREATOR))) {
            assertEquals(
                listOf("TYPE_MEETING:MEETING", 5, 42L, 1_700_000_000_000L, "周会"),
                listOf(back.msgType, back.operate, back.roomId, back.roomTime, back.roomName)
            )
        }

        // As the server sends it: "data" as a nested object, read back through Gson.
        val json = """{"msgType":"TYPE_CUSTOMER:CONTRACT_FRIEND_CHANGE","value":"免打扰变动",""" +
            """"data":{"type":"friend_status","friend_id":"12","customer_id":"7"}}"""
        // The bytes constructor parses the JSON, and the Parcel round trip then has to carry the
        // nested data fields too.
        val health = parcelled(HealthCustomerMessage(json.toByteArray()), HealthCustomerMessage.CREATOR)
        assertEquals("TYPE_CUSTOMER:CONTRACT_FRIEND_CHANGE", health.msgType)
        assertEquals("免打扰变动", health.value)
        assertEquals(listOf("friend_status", "12", "7"), listOf(health.data.type, health.data.friend_id, health.data.customer_id))
    }
}
