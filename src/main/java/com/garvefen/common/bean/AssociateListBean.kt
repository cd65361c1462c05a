/*
 * Holds one list entry: the ids are non-null Longs defaulting to 0L, while text fields are
 * nullable.
 */
package com.garvefen.common.bean

data class AssociateListBean(
        var register_id: Long = 0L,
        var customer_id: Long = 0L,
        var customer_name: String? = "",
        var gender: Int = 0,
        var head_portrait: String? = "",
        var customer_code: String? = "",
        var associate_status: Int = 0,
)
