package com.garvefen.healthdoctor.sysMsg.bean

data class MessageListBean(
    val current: Int,
    val pages: Int,
    val records: List<Record>,
    var size: Int,
    val total: Int
) {
    /**
     * readFlag is mutable, so a record's read state can change after parsing.
     */
    data class Record(
        val extend: String,
        val messageId: Int,
        val messageType: String,
        val sendLongTime: Long,
        val sendTime: String,
        val text: String,
        var readFlag: Int,
        var title: String? = null
    )
}
