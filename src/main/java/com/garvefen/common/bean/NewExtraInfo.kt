package com.garvefen.common.bean

import java.io.Serializable

// 声明一个数据类 NewExtraInfo，用于存储一些新的额外信息
data class NewExtraInfo(

    // 声明一个可空类型的 User 对象，用于存储用户信息，默认值为 null
    var user: User? = null,

    // 声明一个可空类型的 String 对象，用于存储群组名称，默认值为 null
    var group_name: String? = null,

    // 声明一个可空类型的 String 对象，用于存储 fdt ID，默认值为 null
    var fdt_id: String? = null,

    // 声明一个可空类型的 String 对象，用于存储发送者角色，默认值为 null
    var sender_role: String? = null,

    // 声明一个可空类型的 String 对象，用于存储持续时间，默认值为 null
    var duration: String? = null,

    // 声明一个可空类型的 String 对象，用于存储消息类型，默认值为 null
    var message_type: String? = null,

    // 声明一个可空类型的 Long 对象，用于存储 term ID，默认值为 0L
    var term_id: Long? = 0L,

    // 声明一个可空类型的 String 对象，用于存储子类型，默认值为 null
    var sub_type: String? = null,

    // 声明一个可空类型的 String 对象，用于存储子标题，默认值为 null
    var sub_title: String? = null,

    // 声明一个可空类型的 String 对象，用于存储子描述，默认值为 null
    var sub_desc: String? = null
) : Serializable

// 表示该类可以被序列化
