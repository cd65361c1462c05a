/*
 * Data holders for one page of work orders: an outer class with paging counters and a list of
 * nested Record entries.
 */
package com.garvefen.healthdoctor.workOrder.bean

import com.garvefen.healthdoctor.taskBoard.bean.Material

/**
 * The paging fields and records sit side by side, and no check ties records.size to size or total.
 */
data class WorkOrdersBean(
    val current: Int,
    val optimizeCountSql: Boolean,
    val pages: Int,
    val records: List<Record>,
    val searchCount: Boolean,
    val size: Int,
    val total: Int
) {
    /**
     * All properties are var and can be changed in place; only materials and workOrderNote are
     * nullable and have defaults, so every other property must be passed to the constructor.
     */
    data class Record(
        var canComplete: Int,
        var createBy: Int,
        var createByUserName: String,
        var createLongTime: Long,
        var createTime: String,
        var doctorId: Int,
        var doctorName: String,
        var materials: List<Material>? = null,
        var matterSate: Int,
        var matterStatistics: MatterStatistics,
        var remark: String,
        var role: Int,
        var state: Int,
        var stateName: String,
        var workOrderCode: String,
        var workOrderId: Int,
        var workOrderName: String,
        var workOrderNote: WorkOrderNote? =null

    )
}
