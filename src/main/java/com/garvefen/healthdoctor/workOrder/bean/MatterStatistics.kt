/*
 * Holds the passed and valid matter counts per work order.
 */
package com.garvefen.healthdoctor.workOrder.bean

data class MatterStatistics(
    val passTotal: Int,
    val validTotal: Int
)
