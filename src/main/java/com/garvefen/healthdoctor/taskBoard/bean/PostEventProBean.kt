/*
 * Mutable payload describing a matter with its materials, remark, state and customer details.
 */
package com.garvefen.healthdoctor.taskBoard.bean

/**
 * Every field has a default, so a no-argument call works; materials starts as a new empty list,
 * while matterId, matterCode, createTime and both customer objects start null.
 */
data class PostEventProBean(
        var demandCustomerId: Int? = 0,
        var materials:  List<Material>?=ArrayList(),
        var matterCode: String? = null,
        var matterId: Long? = null,
        var matterName: String? ="",
        var remark: String? ="",
        var self: Int? = 0,
        var serviceCustomerInfo: ServiceCustomerInfo? = null,
        var state: Int? = 0,
        var createTime: String?=null,
        var demandCustomer: DemandCustomer? = null
)
