/*
 * Holds one card's display data in mutable fields, each with a default so it can be built empty.
 */
package com.garvefen.common.vm

data class CardStatusDefaultData(
        var cardOrderId: Long = 0,
        var spName: String = "",
        var cardCover: String = "",
        var cardStatus: Int = 0,
        var activateDayShow: String = "",
        var defaultCard: Boolean = false
)
