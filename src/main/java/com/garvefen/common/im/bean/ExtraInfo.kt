package com.garvefen.common.im.bean

import java.io.Serializable

/**
 * Serializable, so any non-null user or file_info value must itself be serializable when written.
 */
data class ExtraInfo(
    var user: User? = null,
    var group_name: String? = null,   // 群聊 group信息
    var fdt_id: String? = null,   //机构组织id
    var sender_role: String? = null,  //为空是群成员  1：管理员 2、负责人 3、审核员)
    var duration: String? = null,
    var file_info: FileInfo? = null,
    // 1 普通消息 2销卡消息
    var message_type: String? = null,
    var term_id:Long? = 0,
    var card_last_times:String? = null,   // 销卡消息
    var sub_type:String? = null,  // 二级栏目 type
    var sub_title:String? = null,  // 二级栏目 title
    var sub_desc:String? = null   // 二级栏目 desc
) : Serializable
