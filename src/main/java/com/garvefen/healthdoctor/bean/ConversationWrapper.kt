package com.garvefen.healthdoctor.bean

/**
 * One member's IM group conversation in the consult and service lists: the member, the last
 * message and how many received messages are unread.
 */
data class ConversationWrapper(
    var group_id: String = "",
    var customer_id: Long? = null,
    var customer_name: String? = null,
    var gender: Int? = null,
    var fdt_id: String? = null,
    var content: String? = null,
    var time: String? = null,
    var sentTime: Long = 0L,
    var unread: Int = 0,
    var at_me: Boolean = false
)
