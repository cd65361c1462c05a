/*
 * Holds cached patient details for one conversation; every field is mutable, nullable and defaults
 * to null.
 */
package com.garvefen.common.im.bean

data class ConversationCacheInfo(
    // 患者的FDT_ID
    var fdt_id: Long? = null,
    // 客户ID
    var customer_id: Long? = null,
    // 患者昵称
    var customer_name: String? = null,
    // 病卡名称
    var card_name: String? = null,
    // 症状标签
    var tags: List<String>? = null,
    // 患者性别
    var gender:Int? = null
)
