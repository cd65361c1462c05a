/*
 * Holds one page of paged results, with counters for the page and the totals, and its records.
 * Each record carries a note's content, type and author details, plus a matterId. No logic beyond
 * data storage.
 */
package com.garvefen.healthdoctor.taskBoard.bean

data class LeaveWordBean(
    val countId: String,
    val current: Int,
    val maxLimit: Int,
    val optimizeCountSql: Boolean,
    val pages: Int,
    val records: List<Record>,
    val searchCount: Boolean,
    val size: Int,
    val total: Int
) {
    /**
     * createByHeadPortrait is the only mutable field, so it can be filled in after construction;
     * it defaults to empty and may be null.
     */
    data class Record(
        val createBy: Int,
        val createByUserName: String,
        val createLongTime: Long,
        val createTime: String,
        val extend: String,
        val matterId: Int,
        val noteContent: String,
        val noteType: Int,
        var createByHeadPortrait: String? = ""
    )
}
