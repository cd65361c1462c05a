/*
 * Holds one record as mutable properties, each with a default, so an instance can be built with no
 * arguments.
 */
package com.garvefen.common.bean

/**
 * fromData and from_data are independent properties, so setting one leaves the other unchanged.
 */
data class AssociateGetBean(
        var fromData: String? = "",
        var id: Long? = 0L,
        var form_type: Int = 0,
        var from_data: String? = "",
        var dataStatus: Int = 0,
        var deal_time: String? = "",
        var deal_user: Int = 0,
        var finish_time: String? = "",
        var remarks: String? = "",
        var customer_id: Long? = 0L,
        var customer_code: String? = "",
        var customer_name: String? = "",
        var associate_id: Long? = 0L,
        var associate_code: String? = "",
)
