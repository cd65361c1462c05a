/*
 * Mutable counters for a matter total and its wait-to-handle, wait-to-release and wait-to-approve
 * totals.
 */
package com.garvefen.healthdoctor.taskBoard.bean

data class MatterStatisticsBean(
        var total:Int,
        var waitHandleTotal:Int,
        var waitReleaseTotal:Int,
        var waitApproveTotal:Int
)
