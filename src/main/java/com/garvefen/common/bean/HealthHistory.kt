package com.garvefen.common.bean

import java.util.Date

/**
 * 健康档案健康史
 */
data class HealthHistory(
    var disease_name: String? = null,
    var health_history_id: Long? = null,
    var info_type: Int? = null,
    var start_time: Date? = null
)
