/*
 * Holds one page of Record entries with its paging values; orders is an untyped List<Any>.
 */
package com.garvefen.roommeet.call.bean

data class MeetHistory(
    val current: Int,
    val orders: List<Any>,
    val pages: Int,
    val records: List<Record>,
    val searchCount: Boolean,
    val size: Int,
    val total: Int
)
