package com.garvefen.common.bean

/**
 * 档案中的一项：名称和值；isRecord为健康记录（病史等）一项
 */
data class DocItem(
    var key: String,
    var value: String,
    var isRecord: Boolean = false
)
