/*
 * Holds one page of matter records together with its paging figures: the current page, the page
 * count, the page size and the total. Each Record describes one matter: who created it and when,
 * its state, and optional customer and material details.
 */
package com.garvefen.healthdoctor.workOrder.bean

import com.garvefen.healthdoctor.taskBoard.bean.DemandCustomer
import com.garvefen.healthdoctor.taskBoard.bean.Material
import com.garvefen.healthdoctor.taskBoard.bean.ServiceCustomerInfo

data class WorkOrderMatterListBean(
    val current: Int,
    val pages: Int,
    val records: List<Record>,
    val size: Int,
    val total: Int
){
    /**
     * The var fields (demandCustomer, demandCustomerId, executeId, materials, serviceCustomerInfo,
     * stateName) can be reassigned after construction. The two nullable lists default to an empty
     * ArrayList when the constructor is called without them.
     */
    data class Record(
        val createBy: Int,
        val createByUserName: String,
        val createLongTime: Long,
        val createTime: String,
        var demandCustomer: DemandCustomer? = null,
        var demandCustomerId: Int? = null,
        var executeId: Int? = null,
        var materials: List<Material>?= ArrayList(),
        val matterCode: String? = null,
        val matterId: Int,
        val matterName: String,
        val matterNoteList: List<MatterNote>?= ArrayList(),
        val remark: String,
        val role: Int,
        val self: Int,
        var serviceCustomerInfo: ServiceCustomerInfo? = null,
        val sourceId: Int,
        val sourceType: Int,
        val state: Int,
        var stateName : String? = ""
    )
}
