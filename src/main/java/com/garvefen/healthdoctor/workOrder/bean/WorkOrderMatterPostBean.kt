/*
 * Carries the fields of a matter to be posted. Only self and sourceId must be given; every other
 * field is nullable with a default.
 */
package com.garvefen.healthdoctor.workOrder.bean

import com.garvefen.healthdoctor.taskBoard.bean.Material
import com.garvefen.healthdoctor.taskBoard.bean.ServiceCustomerInfo

/**
 * Here matterId is a Long, while Record in the list bean holds it as an Int.
 */
data class WorkOrderMatterPostBean(
    var demandCustomerId: Int? = null,
    var executeId: Int? = null,
    var materials :List<Material>?= ArrayList(),
    var matterCode : String? = null,
    var matterId : Long?=null,
    var matterName : String? = "",
    var remark: String ? = "",
    var self : Int,
    var serviceCustomerInfo: ServiceCustomerInfo? = null,
    var sourceId: Int
)
