package com.garvefen.common.im.bean

import java.io.Serializable

/**
 *@description:
 *
 * Extra information attached to an IM message
 */

data class NewExtraInfo(
    var user: User? =null,// Sender's information
    var group_name:String? =null,//Group name
    var fdt_id:String? =null,
    var sender_role:String? =null,// Sender's role
    var duration:String? =null, //speech time
    var message_type:String? =null,// Message type
    var term_id:Long? = 0,
    var sub_type:String? =null,// business type
    var sub_title:String? =null,
    var sub_desc:String? =null
) : Serializable
