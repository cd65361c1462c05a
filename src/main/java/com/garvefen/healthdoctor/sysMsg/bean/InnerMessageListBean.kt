package com.garvefen.healthdoctor.sysMsg.bean

data class InnerMessageListBean(
    val pages: Int,
    val records: List<Record>,
    val size: Int,
    val total: Int
) {
    /**
     * Fields default to empty yet remain nullable; readers must handle null.
     */
    data class Record(
        var image: String? = "",
        val sendTime: String,
        var text: String? = "",
        var title: String? = "",
        var url: String? = ""
    )
}
