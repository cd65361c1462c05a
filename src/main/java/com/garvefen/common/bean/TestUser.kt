/*
 * Holds one immutable user record as a data class, so equality, hashing, toString and copy all
 * cover all twenty-two properties.
 */
package com.garvefen.common.bean

/**
 * No property is nullable or has a default, so a caller must pass every value when constructing
 * it.
 */
data class TestUser(
    val card_end_mills: Int,
    val card_start_mills: Int,
    val create_time: String,
    val creator_id: String,
    val cstIMGroupId: String,
    val customer_code: String,
    val customer_id: String,
    val customer_mail: String,
    val customer_name: String,
    val fdt_id: String,
    val gender: Int,
    val head_portrait: String,
    val is_customer_service_doctor: Int,
    val is_enabled: String,
    val operator_id: String,
    val showAllDepart: Int,
    val showHealth: Int,
    val showProject: Int,
    val showService: Int,
    val showSpecial: Int,
    val tel_number: String,
    val update_time: String
)
