/*
 * Carries a meeting reminder two ways: encode and the ByteArray constructor map it to and from the
 * JSON payload, while writeToParcel, the Parcel constructor and CREATOR move it through a Parcel.
 */
package com.garvefen.common.im.bean

import android.os.Parcel
import android.os.Parcelable
import io.rong.common.ParcelUtils
import io.rong.imlib.MessageTag
import io.rong.imlib.model.MessageContent
import org.json.JSONException
import org.json.JSONObject

/**
 * Meeting reminder that arrives in a SYSTEM conversation and reaches RoomMeetExtension. With msgType
 * "TYPE_MEETING:MEETING", operate is 1 new, 2 changed, 3 cancelled, 4 starts in 10 minutes, 5 started,
 * 101 host changed. The payload is UTF-8 JSON with the keys msgType, operate, roomId, roomTime and roomName.
 */
@MessageTag(value = "RC:RoomRemindMsg", flag = 0)
class RoomRemindContent() : MessageContent() {

    var msgType: String? = null
    var operate: Int = 0
    var roomId: Long = 0
    var roomTime: Long = 0
    var roomName: String = ""

    /**
     * Malformed JSON is only printed: keys read before the error keep their values and the rest
     * keep their defaults, so a bad payload gives a partly filled object, not an exception.
     */
    constructor(data: ByteArray) : this() {
        try {
            val json = JSONObject(String(data, Charsets.UTF_8))
            // The null fallback keeps msgType null when the key is missing.
            msgType = json.optString("msgType", null)
            // Missing numeric keys read as 0.
            operate = json.optInt("operate")
            roomId = json.optLong("roomId")
            roomTime = json.optLong("roomTime")
            roomName = json.optString("roomName")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Read order must match writeToParcel.
     */
    constructor(parcel: Parcel) : this() {
        msgType = ParcelUtils.readFromParcel(parcel)
        operate = parcel.readInt()
        roomId = parcel.readLong()
        roomTime = parcel.readLong()
        // A null name from the parcel becomes empty, so roomName stays non-null.
        roomName = ParcelUtils.readFromParcel(parcel) ?: ""
    }

    override fun encode(): ByteArray {
        // JSONObject.put with a null value removes the key, so a null msgType is left out and
        // decodes back to null.
        return JSONObject()
            .put("msgType", msgType)
            .put("operate", operate)
            .put("roomId", roomId)
            .put("roomTime", roomTime)
            .put("roomName", roomName)
            .toString().toByteArray(Charsets.UTF_8)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        ParcelUtils.writeToParcel(dest, msgType)
        dest.writeInt(operate)
        dest.writeLong(roomId)
        dest.writeLong(roomTime)
        ParcelUtils.writeToParcel(dest, roomName)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<RoomRemindContent> {
            override fun createFromParcel(source: Parcel): RoomRemindContent {
                return RoomRemindContent(source)
            }

            override fun newArray(size: Int): Array<RoomRemindContent?> {
                return arrayOfNulls(size)
            }
        }
    }
}
