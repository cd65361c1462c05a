package com.garvefen.common.bean

/**
 * 健康档案诊断证明
 */
data class HealthRecord(
    var record_name: String? = null,
    var record_type_name: String? = null
)
