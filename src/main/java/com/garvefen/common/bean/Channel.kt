package com.garvefen.common.bean

/**
 * 渠道
 */
data class Channel(
        var id: Long? = null,
        var name: String? = null
)
