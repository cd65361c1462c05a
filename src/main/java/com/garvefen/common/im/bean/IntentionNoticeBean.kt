/*
 * Immutable notice record of four required strings, compared by value.
 */
package com.garvefen.common.im.bean

data class IntentionNoticeBean(
    val operate: String,
    val text: String,
    val title: String,
    val workOrderId: String
)
