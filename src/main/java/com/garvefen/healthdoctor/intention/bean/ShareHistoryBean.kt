/*
 * Holds one page of share history: paging counters plus records whose invite fields and state name
 * are all nullable and default to null.
 */
package com.garvefen.healthdoctor.intention.bean

data class ShareHistoryBean(
    val current: Int,
    val pages: Int,
    val records: List<Record>,
    val size: Int,
    val total: Int
) {
    data class Record(
        var inviteInfo: String? = null,
        var inviteLongTime: Long? = null,
        var inviteTime: String? = null,
        //状态名称
        var stateName: String? = null
    )
}
