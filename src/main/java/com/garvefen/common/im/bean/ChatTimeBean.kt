/*
 * Immutable value holder; data-class equality compares all four fields.
 */
package com.garvefen.common.im.bean

data class ChatTimeBean(
    val hasChat: Boolean,
    val startIm: Boolean,
    val timeCardType: Boolean,
    val times: Int
)
