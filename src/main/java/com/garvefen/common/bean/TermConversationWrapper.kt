package com.garvefen.common.bean

/**
 * One member's IM group conversation in a project term (TermActivity): the member, the last
 * message and how many received messages are unread.
 */
data class TermConversationWrapper(
    var group_id: String? = "",
    var customer_id: String? = null,
    var customer_name: String? = null,
    var remarks: String? = null,
    var show_type: Long = 0,
    var gender: Int? = null,
    var termId: Long = 0,
    var content: String? = null,
    var time: String? = null,
    var sentTime: Long = 0L,
    var unread: Int = 0,
    var at_me: Boolean = false
)
