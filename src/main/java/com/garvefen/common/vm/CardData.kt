/*
 * Holds one membership card's data: its name, its start and end times, paired link and title
 * fields for several guide pages, some image links, record timestamps, an is_deleted integer and a
 * service_package_id. It is plain state and has no logic.
 */
package com.garvefen.common.vm

import java.util.Date

/**
 * Every property has a default, so Kotlin also generates a no-argument constructor. The start and
 * end are each stored twice, as text or a Date plus milliseconds, and the class does not keep the
 * two forms in step.
 */
data class CardData(
    var card_name: String = "",
    var card_start: String = "",
    //时间戳毫秒
    var card_start_mills: Long = 0L,
    var card_end: Date? = null,
    //时间戳毫秒
    var card_end_mills: Long = 0L,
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
    var create_time: String = "",
    var update_time: String = "",
    var is_deleted: Int = 0,
    var service_package_id: Long = 0,
    var im_empty_url: String = "",
)
