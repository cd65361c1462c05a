/*
 * Holds the paging, filter and date-range parameters for a work-order list query. Every field is
 * mutable and has a default, so a caller sets only what it needs.
 */
package com.garvefen.healthdoctor.workOrder.bean

/**
 * Each create and release bound has both a String and a Long field, and nothing here derives one
 * from the other. Paging starts at page 1 with 10 items per page.
 */
data class WorkOrderQueryParamsBean(
    var createBy: Int? = null,
    var createEndLongTime: Long? = null,
    var createEndTime: String? = null,  //创建截止日期
    var createStartLongTime: Long? = null,
    var createStartTime: String? = null, //创建开始日期
    var releaseEndLongTime: Long? = null,
    var releaseEndTime: String? = null,
    var releaseStartLongTime: Long? = null,
    var releaseStartTime: String? = null,
    var page: Int = 1,
    var pageSize: Int = 10,
    var queryType: Int = 0,
    var state: Int? = null,
    var workOrderName: String? = "",
    var head: Int? = null,
    var workOrderCreateByName: String = "",


    )
