/*
 * Carries five work-order counts and makes them Parcelable by hand so they can pass between
 * Android components. writeToParcel and createFromParcel must keep the same field order.
 */
package com.garvefen.healthdoctor.workOrder.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * 工单统计
 */
data class WorkOrderStatisticsBean(
        var myReleaseTotal: Int,
        var total: Int,
        var waitHandleTotal: Int,
        var waitReleaseTotal: Int,
        var intentionTotal: Int
) : Parcelable {

    /**
     * Writes the counts in constructor order. createFromParcel reads them back by position, so
     * reordering either side silently swaps values.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(myReleaseTotal)
        parcel.writeInt(total)
        parcel.writeInt(waitHandleTotal)
        parcel.writeInt(waitReleaseTotal)
        parcel.writeInt(intentionTotal)
    }

    /**
     * Returns 0 because only ints are written, with no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<WorkOrderStatisticsBean> {
        override fun createFromParcel(parcel: Parcel): WorkOrderStatisticsBean {
            return WorkOrderStatisticsBean(
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<WorkOrderStatisticsBean?> {
            return arrayOfNulls(size)
        }
    }
}
