/*
 * Holds one detail record as a Kotlin data class, so equality, hashing and copy cover every listed
 * field, and it nests customer, material and service types from the task board beans alongside a
 * list of Sound.
 */
package com.garvefen.healthdoctor.intention.bean

import com.garvefen.healthdoctor.taskBoard.bean.DemandCustomer
import com.garvefen.healthdoctor.taskBoard.bean.Material
import com.garvefen.healthdoctor.taskBoard.bean.ServiceCustomerInfo

/**
 * Each val must be passed at construction. Every var defaults to null except rejectReason, which
 * defaults to an empty string, so an absent reject reason can show up as either null or empty.
 */
data class IntentionDetailBean(
    val createBy: Int,
    val createType: Int,
    var createByUserName: String? = null,
    val createLongTime: Long,
    val createTime: String,
    var demandCustomer: DemandCustomer? = null,
    var demandCustomerId: Int? = null,
    var demandId: Int? = null,
    var doctorId: Int? = null,
    var doctorName: String? = null,
    val loveAccount: Int,
    var materials: List<Material>? = null,
    val member: Int,
    var rejectReason: String? = "",
    val remark: String,
    val self: Int,
    var serviceCustomerInfo: ServiceCustomerInfo? = null,
    var sounds:List<Sound>?=null,
    val state: Int,
    val stateName: String,
    val workOrderCode: String,
    val workOrderId: Int,
    val workOrderName: String
)
