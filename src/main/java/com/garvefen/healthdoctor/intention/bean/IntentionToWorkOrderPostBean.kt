/*
 * Mutable data holder for a work-order record with its materials, remark and customer info, plus
 * nested matter entries that repeat those fields per item.
 */
package com.garvefen.healthdoctor.intention.bean

import com.garvefen.healthdoctor.taskBoard.bean.Material
import com.garvefen.healthdoctor.taskBoard.bean.ServiceCustomerInfo

/**
 * Every property has a default, so an empty instance can be built and filled in later; copy() is
 * shallow, so copies share the same lists.
 */
data class IntentionToWorkOrderPostBean(
    var doctorId: Int? = null,
    var materials: MutableList<Material> = mutableListOf(),
    var matterList: MutableList<Matter> = mutableListOf(),
    var remark:String= "",
    var demandCustomerId: Int? = null,
    var state: Int? = null,
    var serviceCustomerInfo: ServiceCustomerInfo? = null,
    var workOrderCode: String? = null,
    var workOrderId: Int? = null,
    var workOrderName: String = "",
    var sourceId: Int? = null,
) {
    /**
     * Unlike the outer class, materials and the string fields here are nullable, though they start
     * as empty values.
     */
    data class Matter(
        var demandCustomerId: Int? = null,
        var executeId: Int? = null,
        var materials: MutableList<Material>? = mutableListOf(),
        var matterCode: String? = "",
        var matterId: Int? = null,
        var matterName: String? = "",
        var remark: String? = "",
        var self: Int? = 0,
        var serviceCustomerInfo: ServiceCustomerInfo? = null,
        var sourceId: Int? = null,
        var createTime: String? = null
    )
}
