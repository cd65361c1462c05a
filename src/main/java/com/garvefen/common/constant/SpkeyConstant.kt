/*
 * Defines the string keys used to save and read stored values, grouped by purpose in one singleton
 * object. Some keys name storage groups and the rest name entries within them. Each stored entry
 * is identified by its value string, not by the constant's name. Changing a value therefore leaves
 * data saved under the old string unread. For example, configTabInfo maps to "configTadInfo".
 */
package com.garvefen.common.constant

/**
 * 存储键名
 */
object SpkeyConstant {
    // 用户组
    const val URER_SP_GROUP = "user_group"

    //系统组
    const val SystemGroup = "system_group"

    //配置组
    const val CONFIG_SP_GROUP = "config_group"

    //配置组
    const val configInfo = "configInfo"

    //配置组
    const val configTabInfo = "configTadInfo"

    //会话组
    const val CHAT_SP_GROUP = "chat_sp_group"

    // 配置组
    const val config = "config"

    // 用户
    const val user = "user"
    /**
     * token and imtoken are separate keys, so the two values live in separate entries.
     */
    const val token = "token"
    const val imtoken = "imtoken"

    // 版本更新相关
    const val is_update = "is_update"

    // 未读条数推送
    const val unread_number_push = "unread_number_push"

    // 第一次进入医生会话页面
    const val is_first_doctor_dialog = "is_first_doctor_dialog"

    // 第一次进入个人会员页面
    const val is_first_member_dialog = "is_first_member_dialog"

    // 第一次开启是否关闭提醒
    const val is_not_prompt = "is_not_prompt"

    //第一次进入项目欢迎页
    const val is_first_dialog = "is_first_dialog"

    //消息草稿
    const val drafts_content = "drafts_content"

    /**
     * These keys mix naming styles; only the exact value string matters to storage.
     */
    const val ConfigCode = "ConfigCode"
    const val WELCOME_CONFIG = "welcomeConfig"
    const val conversation = "conversation"
    const val records_title = "records_title"
    const val key_resources_status = "key_resources_status"

    // 悬浮窗
    const val FLOAT_CONFIG = "FLOAT_CONFIG"
    /**
     * Each coordinate has its own key, so the icon's X and Y positions are saved as two
     * independent entries.
     */
    const val FLOAT_ICON_POS_X = "FLOAT_ICON_POS_X"
    const val FLOAT_ICON_POS_Y = "FLOAT_ICON_POS_Y"

    // 服务时间
    const val SERVICE_ON_TIME = "service_on_time"
    /**
     * The start and end of service time are stored under separate keys.
     */
    const val SERVICE_OFF_TIME = "service_off_time"

    // 未读数
    const val KEY_GROUP_UNREAD_NUM_GROUP = "_key_group_unread_num_"
    /**
     * Several values here begin or end with an underscore, unlike the other keys. Keep the exact
     * strings, underscores included, when editing.
     */
    const val key_unread_num_group = "key_unread_num_group"
    const val intention_message_num = "_intention_message_num"
    const val official_message_num = "_official_message_num"
    const val room_video_num = "_room_video_num"
    const val unread_number_order = "unread_number_order"
    const val unread_number_push_friend = "unread_number_push_friend"
    const val unread_number_push_service = "unread_number_push_service"

    // 引导及弹窗显示
    const val is_first_member_guide = "is_first_member_guide"
    /**
     * Each of these is an independent flag key; setting one has no effect on the others.
     */
    const val is_one_show = "is_one_show"
    const val is_three_show = "is_three_show"
    const val is_seven_show = "is_seven_show"

    // 配置的图片及说明
    const val customer_associate_confirm_alert_image = "customer_associate_confirm_alert_image"
    /**
     * In this block, each value string is the same as its constant's name.
     */
    const val customer_associate_user_manual = "customer_associate_user_manual"
    const val customer_contract_use_intro = "customer_contract_use_intro"
    const val customer_recommend_bg_image = "customer_recommend_bg_image"
    const val customer_recommend_share_image = "customer_recommend_share_image"
    const val customer_register_confirm_alert_image = "customer_register_confirm_alert_image"
    const val customer_service_team_show_icon = "customer_service_team_show_icon"
    const val transfer_service_confirm_alert_image = "transfer_service_confirm_alert_image"
    const val project_use_intro = "project_use_intro"
    const val project_customer_use_intro = "project_customer_use_intro"
    const val project_customer_use_intro_title = "project_customer_use_intro_title"
    const val project_doctor_use_intro = "project_doctor_use_intro"
    const val project_doctor_use_intro_title = "project_doctor_use_intro_title"
}
