/*
 * Immutable value holder; data-class equality compares all four fields.
 */
package com.garvefen.common.im.bean

data class ConsultStateBean(
    val canStopChat: Boolean,
    val customerCardType: Boolean,
    val hasChat: Boolean,
    val unusedTimes: Int
)
