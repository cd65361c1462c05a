/*
 * Wraps one service package description, which stays null unless set.
 */
package com.garvefen.common.bean

data class CardGetData(
    var servicePackageDesc: CardData? = null
)
