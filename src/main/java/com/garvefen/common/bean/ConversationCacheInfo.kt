package com.garvefen.common.bean

/**
 * 会话缓存
 * @property fdt_id Long?
 * @property customer_id Long?
 * @property customer_name String?
 * @property card_name String?
 * @property tags List<String>?
 * @property gender Int?
 */
data class ConversationCacheInfo(
        var fdt_id: Long? = null,
        var customer_id: Long? = null,
        var customer_name: String? = null, // 用户名， 注意不是咨询顾问名，咨询顾问名为 card_name
        var card_name: String? = null, // 咨询顾问昵称， 注意为 咨询顾问名，不是用户名
        var tags: List<String>? = null,
        var gender: Int? = null// 0，为缺省;1,为男，2为女
)
