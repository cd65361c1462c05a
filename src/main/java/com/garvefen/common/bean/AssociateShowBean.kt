/*
 * Carries a customer's special service times, projects, profile and service intro images; every
 * field has a default, so an empty instance can be built.
 */
package com.garvefen.common.bean

/**
 * Score and IM usage count are the only non-nullable fields.
 */
data class AssociateShowBean(
    var customerSpecialServiceTimes: MutableList<AssociateServiceBean>? = mutableListOf(),
    var customerProjects: MutableList<AssociateTermBean>? = mutableListOf(),
    var customerName: String? = "", //用户姓名
    var headPortrait: String? = "",//用户头像
    var gender: Int? = 0,//用户性别
    var sendServiceIntroImage: String? = "",//随访管理服务说明
    var associateProcessIntroImage: String? = "",//关联时间服务说明
    var transferServiceIntroImage: String? = "",//转诊服务说明
    var customerScore: Int = 0,//评分
    var customerImLimitTimes: Int = 0,//im使用次数
)
