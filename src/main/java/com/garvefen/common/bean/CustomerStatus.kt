package com.garvefen.common.bean

/**
 * 用户状态
 */
data class CustomerStatus(
        //客户是否启用
        var enable: Boolean = false,
        //翻译机使用期限 true是到期  false是未到期
        var pass_time: Boolean = false,
        //已过期时间(YYYY-MM-DD)字符串
        var pass_date: String = "",
        //是否发出短信提醒
        var remind: Boolean = false,
        //是否是临时客户
        var guest: Boolean = false,
        //是否发出临时客户6个月过期提醒短信 是否临时客户的期限为6个月 true是到期 false是没到期
        var guest_remind: Boolean = false,
        // guest_pass_date的数据类型为YYYY-MM-DD或者为空。YYYY-MM-DD的内容是临时账号6个月到期时间
        var guest_pass_date: String? = "",
        //是否是邀请过期的 false是没有过期 true是过期
        var remind_new_customer_buy: Boolean = false,
        //是否邀请过期 false是没有过期 true是过期
        var remind_new_customer_wait_open_service: Boolean = false,
        // 是否在卡回收保护期。true是在回收保护期内，此时不允许客户购卡 false是不在回收保护期内，允许购卡
        var protect_term: Boolean = false,
        //当前日期
        var current_date: String = "",
        //客户持有卡类型，1为过期卡，2为更新卡
        var card_prop: Int? = 0,
        //服务到期时间（天）
        var termDays: Int? = 0,
        //有没有新卡.1:有，0：没有
        var hasNewCard: Int? = 0
)
