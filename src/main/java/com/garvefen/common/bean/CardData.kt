/*
 * Holds one card's validity period, titled links, intro text and status fields as a single mutable
 * value object with no behaviour of its own.
 */
package com.garvefen.common.bean

import java.util.Date

/**
 * Every property has a default, so the class can be built with no arguments and filled in later.
 * The data class derives equals, hashCode, copy and toString from all of these fields. card_start
 * and card_start_mills are set independently, as are card_end and card_end_mills, so nothing here
 * keeps each pair consistent.
 */
data class CardData(
    var card_name: String = "",
    var card_start: Date? = null,
    var card_start_mills: Long = 0,
    var card_end: Date? = null,
    var card_end_mills: Long = 0,
    var member_benefits_url: String = "",
    var member_benefits_title: String = "",
    var member_service_manual_url: String = "",
    var member_service_manual_title: String = "",
    var existing_projects_url: String = "",
    var existing_projects_title: String = "",
    var basic_service_guide_url: String = "",
    var basic_service_guide_title: String = "",
    var basic_service_guide_image_url: String = "",
    var special_service_guide_url: String = "",
    var special_service_guide_title: String = "",
    var special_service_guide_image_url: String = "",
    var score_rule_url: String = "",
    var score_rule_title: String = "",
    var times_card_intro_url: String = "",
    var times_card_intro_title: String = "",
    var times_card_intro: String = "",
    var times_card_intro_image: String = "",
    var cardActiveStatusStr: String = "",
    var lock_upgrade_title: String = "",
    var lock_upgrade_url: String = "",
    var user_attribute: Int = 0,
    var create_time: String = "",
    var update_time: String = "",
    var is_deleted: Int = 0,
    var service_package_id: Long = 0,
    var im_empty_url: String = "",
)
