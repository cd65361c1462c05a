/*
 * Carries one work order's details as a data class, so equality, copy and toString are generated
 * from every constructor field.
 */
package com.garvefen.healthdoctor.workOrder.bean

import com.garvefen.healthdoctor.taskBoard.bean.Material

/**
 * Only materials and workOrderNote are var with defaults, so callers may omit or later replace
 * them; both types allow null, so readers must null-check them even though materials starts as an
 * empty list.
 */
data class WorkOrderDetail(
    val canComplete: Int,
    val createBy: Int,
    val createByUserName: String,
    val createLongTime: Long,
    val createTime: String,
    val doctorId: Int,
    val doctorName: String,
    var materials: MutableList<Material>? = mutableListOf(),
    val matterSate: Int,
    val matterStatistics: MatterStatistics,
    val remark: String,
    val role: Int,
    val state: Int,
    val stateName: String,
    val workOrderCode: String,
    val workOrderId: Int,
    val workOrderName: String,
    var workOrderNote: WorkOrderNote? = null
)
