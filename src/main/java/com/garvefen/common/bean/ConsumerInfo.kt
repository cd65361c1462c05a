/*
 * Serializable customer record whose derived properties turn raw fields into display text for
 * gender, name and membership card expiry. Dates are held both as Date objects and as millisecond
 * counts, and the card text reads the millisecond form.
 */
package com.garvefen.common.bean

import com.blankj.utilcode.util.TimeUtils
import java.io.Serializable
import java.util.Date

/**
 * gender and tags have no default values, so every construction must supply them.
 */
data class ConsumerInfo(

    var create_time: Date? = null,
    var update_time: Date? = null,
    var address_permanent: String? = "",
    var birthday: Date? = null,
    var birthday_mills: Long? = null,
    var card_end: Date? = null,
    var card_end_mills: Long? = null,
    var card_img: String? = "",
    var card_name: String? = "",
    var card_start: Date? = null,
    var card_start_mills: Long? = null,
    var contacts_name: String? = "",
    var contacts_phone_number: String? = "",
    var cstIMGroupId: String? = "",
    var cst_id: Long? = 0,
    var customer_code: String? = "",
    var customer_id: Int? = null,
    var customer_name: String? = null,
    var fdt_id: Long? = null,
    var gender: Int, // 1 = male, 2 = female
    var head_portrait: String? = "",
    var id_number: String? = "",
    var tags: List<String>,
    var tel_number: String? = ""
) : Serializable {

    val displayGender: String
        get() {
            // Gender code 1 gives 男, 2 gives 女, and any other value, including 0, gives 无.
            return when (gender) {
                1 -> "男"
                2 -> "女"
                else -> "无"
            }
        }

    val displayName: String?
        get() {
            // A null name becomes an empty string, so the getter never yields null.
            return if (customer_name.isNullOrEmpty()) "" else customer_name
        }

    val cardDuration: String
        get() {
            // The null check is on card_end, but the printed date comes from card_end_mills,
            // formatted as yyyy.MM.dd.
            return if (card_end == null) ""
            else "会员服务有效期至 " + TimeUtils.millis2String(card_end_mills!!, "yyyy.MM.dd")
        }
}
