package com.garvefen.common.bean

/**
 * 健康档案嗜好
 */
data class Hobby(
    var habits_desc: String? = null,
    var habits_id: Long? = null,
    var habits_type: Int? = null
)
