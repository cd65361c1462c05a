/*
 * Holds one material record: account, customer, file details, tags and times, with a default for
 * every field so it can be built without arguments.
 */
package com.garvefen.common.bean

/**
 * Only file_name and file_type reject null; the ids and pub_time default to 0, not null.
 */
data class Material(
    var create_time: String? = "",
    var update_time: String? = "",
    var id: Long? = 0L,
    var account_id: Long? = 0L,
    var account_name: String? = "",
    var customer_code: String? = "",
    var file_name: String = "",
    var file_type: String = "",
    var file_status: String? = "",
    var upload_date: String? = "",
    var file_source: String? = "",
    var file_url: String? = "",
    var tags: String? = "",
    var appoint_id: String? = "",
    var pub_time: Long? = 0L
)
