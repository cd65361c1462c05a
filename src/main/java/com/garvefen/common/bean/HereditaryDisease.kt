package com.garvefen.common.bean

import java.util.Date

/**
 * 健康档案家族遗传病史
 */
data class HereditaryDisease(
    var disease_name: String? = null,
    var hereditary_disease_id: Long? = null,
    var start_time: Date? = null
)
