/*
 * Holds one page of matter records together with integer paging counters; it only carries data and
 * has no behaviour of its own.
 */
package com.garvefen.healthdoctor.taskBoard.bean

/**
 * Nothing here checks that records holds size items or that current lies within pages.
 */
data class MatterListBean(
    val current: Int,
    val pages: Int,
    val records: List<Record>,
    val searchCount: Boolean,
    val size: Int,
    val total: Int
) {
    /**
     * Every field is a mutable var, and any holder can change it. Fields without defaults must be
     * passed in. Nullable fields default to null. The materials list starts empty but may still be
     * set to null, so readers must handle both cases.
     */
    data class Record(
        var createBy: Int,
        var createByUserName: String,
        var createLongTime: Long,
        var createTime: String,
        var demandCustomer: DemandCustomer? = null,
        var demandCustomerId: Int? = null,
        var isDeleted: Int? = null,
        var materials: List<Material>? = arrayListOf(),
        var matterCode: String,
        var matterId: Int,
        var matterName: String,
        var matterNote: MatterNote? = null,
        var remark: String,
        var self: Int,
        var serviceCustomerInfo: ServiceCustomerInfo? = null,
        var state: Int,
        var stateName: String = "",
        var taskStatistics: TaskStatistics,
        var updateBy: Int? = null,
        var taskSate: Int,
        var updateByUserName: String? = null,
        var updateLongTime: Long? = null,
        var updateTime: String? = null,
        var role: Int
    )
}
