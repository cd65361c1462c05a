/*
 * Holds one record of profile, card and messaging fields as a Kotlin data class, so equality,
 * hashing, toString and copy cover every constructor property.
 */
package com.garvefen.common.bean

import java.util.Date

/**
 * Properties with defaults (address_permanent, birthday, birthday_mills, id_number, im_group_id,
 * im_token, tags) may be omitted; all others must be passed, and Any-typed ones take any non-null
 * value. Reassigning a var changes hashCode, so instances kept in hash sets or maps can be lost.
 */
data class UserInfoBean  (
    var address_permanent: String = "",
    val age: Int,
    var birthday: Date?=null,
    var birthday_mills: Long?=null,
    val card_end: String,
    val card_end_mills: Long,
    val card_img: Any,
    val card_name: String,
    val card_service_package_id: Any,
    val card_start: String,
    val card_start_day: Any,
    val card_start_mills: Long,
    val company: Any,
    val contacts_name: Any,
    val contacts_phone_number: Any,
    val create_time: String,
    val creator_id: Int,
    val cstIMGroupId: String,
    val cst_id: Any,
    val cst_im_group_id: String,
    val customer_code: String,
    val customer_id: Int,
    val customer_mail: String,
    val customer_name: String,
    val customer_real_name: String,
    val display_gender: String,
    val fdt_id: Any,
    val gender: Int,
    val head_portrait: String,
    val idNumberTypeName: String,
    var id_number : String?=null,
    var im_group_id : String? = null,
    var im_token : String? = null,
    val tags: MutableList<String>?  = mutableListOf(),
    val tel_number: String,
    val update_time: String
)
