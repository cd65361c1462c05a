/*
 * A work order request body that can be built empty and filled in field by field; the order holds
 * its own materials and a list of nested matters, each with its own materials.
 */
package com.garvefen.healthdoctor.workOrder.bean

import com.garvefen.healthdoctor.taskBoard.bean.Material
import com.garvefen.healthdoctor.taskBoard.bean.ServiceCustomerInfo

data class WorkOrderPostBean(
    var doctorId: Int? = null,
    var materials: MutableList<Material> = mutableListOf(),
    var matterList: MutableList<Matter> = mutableListOf(),
    var remark: String = "",
    var state: Int? = null,
    var workOrderCode: String? = null,
    var workOrderId: Int? = null,
    var workOrderName: String = ""
){

    /**
     * Every field here is nullable, even materials and the text fields that default to empty; self
     * defaults to 0.
     */
    data class Matter(
        var demandCustomerId: Int? = null,//	需求方用户id	number($int32)
        var executeId: Int? = null,//执行方用户id	number($int32)
        var materials: MutableList<Material>? = mutableListOf(),
        var matterCode: String? = "",//资料任务编号 	string
        var matterId: Int? = null,//资料任务id	number($int32)
        var matterName: String? = "",//任务名称 show 类型新增
        var remark: String? = "",//备注
        var self: Int? = 0,//是否清除任务 1为清除任务
        var serviceCustomerInfo: ServiceCustomerInfo? = null,
        var sourceId: Int? = null,//工单标识id（只有订单的传）
        var createTime: String? = null //类型新增 新增资料不用传
    )
}
