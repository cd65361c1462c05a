/*
 * Holds one row of a Room table whose id Room numbers on insert, and passes it between Android
 * components as a Parcelable. writeToParcel and CREATOR.createFromParcel must keep the same field
 * order: id, type, errorType, userId, targetId.
 */
package com.garvefen.common.im.bean

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey

// The table MIGRATION_1_2 creates.
@Entity(tableName = "sendErrorMessageInfo")
data class SendErrorMessageInfo(
    @PrimaryKey(autoGenerate = true)
    var id: Int = 0,//id 
    var type:Int =0,//type
    var errorType:Int =0,
    var userId:String ="",
    var targetId:String =""
):Parcelable{
    override fun describeContents(): Int {
       return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeInt(type)
        dest.writeInt(errorType)
        dest.writeString(userId)
        dest.writeString(targetId)
    }
    companion object CREATOR : Parcelable.Creator<SendErrorMessageInfo> {
        override fun createFromParcel(parcel: Parcel): SendErrorMessageInfo {
            // Reads the fields back in the order they were written; each !! throws if a string
            // comes back null.
            return SendErrorMessageInfo(parcel.readInt(),parcel.readInt(),parcel.readInt(),parcel.readString()!!,parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<SendErrorMessageInfo?> {
            return arrayOfNulls(size)
        }
    }
}
