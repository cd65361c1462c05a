/*
 * Holds one entry's icon, description and two counters, defaulting to empty strings and zero.
 */
package com.garvefen.common.bean

data class ListChildBean(
    var icon: String = "",
    var desc: String = "",
    var showTimes: Int = 0,
    var unusedTimes: Int = 0
)
