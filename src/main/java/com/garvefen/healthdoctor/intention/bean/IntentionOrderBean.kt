/*
 * Data holders for one page of work-order records. The outer bean pairs paging counters with the
 * list of records, and each nested Record holds the fields of one order.
 */
package com.garvefen.healthdoctor.intention.bean

import com.garvefen.healthdoctor.taskBoard.bean.DemandCustomer
import com.garvefen.healthdoctor.taskBoard.bean.Material
import com.garvefen.healthdoctor.taskBoard.bean.ServiceCustomerInfo

/**
 * The paging counters are stored exactly as given. Nothing here computes them or checks them
 * against records.
 */
data class IntentionOrderBean(
    val current: Int,
    val pages: Int,
    val records: List<Record>,
    val size: Int,
    val total: Int
) {
    /**
     * Fields with defaults can be left out when constructing. Materials is nullable but has no
     * default, so callers must pass it. Sounds starts as an empty mutable list.
     */
    data class Record(
        val createBy: Int,
        val createType: Int,
        var createByUserName: String? = "",
        val createLongTime: Long,
        val createTime: String,
        var demandCustomer: DemandCustomer? = null,
        var demandCustomerId: Int? = null,
        var demandId: Int? = null,
        var doctorId: Int? = null,
        var doctorName: String? = null,
        val loveAccount: Int,
        var materials: List<Material>?,
        val member: Int,
        var rejectReason: String? = "",
        val remark: String,
        val self: Int,
        var serviceCustomerInfo: ServiceCustomerInfo? = null,
        var sounds: MutableList<Sound>? = mutableListOf(),
        val state: Int,
        val stateName: String,
        val workOrderCode: String, //编码
        val workOrderId: Int,
        val workOrderName: String
    )
}
