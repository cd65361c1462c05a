/*
 * Models one page of customer records, with page counters around the record list.
 */
package com.garvefen.healthdoctor.taskBoard.bean

data class   CommonUseListBean(
    val current: Int,
    val optimizeCountSql: Boolean,
    val pages: Int,
    val records: List<Record>,
    val searchCount: Boolean,
    val size: Int,
    val total: Int
) {
    /**
     * Every field is nullable: text and locationId have defaults, while customerId and gender
     * default to null.
     */
    data class Record(
        var contactsPhoneNumber: String? = "",
        var customerId: Int? = null,
        val customerName: String? = null,
        val gender: Int? = null,
        val headPortrait: String? = "",
        var locationId: Int? = 0,
        var locationName: String? = "",
        var telNumber: String? = ""
    )
}
