/*
 * Mutable data holder for a card's order id, name, cover, status, activation text and default
 * flag, all non-null by default.
 */
package com.garvefen.common.bean

data class CardStatusDefaultData(
    var cardOrderId: Long = 0L,
    var spName: String = "",
    var cardCover: String = "",
    var cardStatus: Int = 0,
    var activateDayShow: String = "",
    var defaultCard: Boolean = false
)
