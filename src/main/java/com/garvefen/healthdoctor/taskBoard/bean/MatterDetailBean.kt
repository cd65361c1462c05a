/*
 * Holds one matter's detail as nested data classes, running from the matter itself to its Task
 * entries and then to each task's MatterTaskNote entries. Kotlin gives each class value-based
 * equals, hashCode, toString and copy.
 */
package com.garvefen.healthdoctor.taskBoard.bean

/**
 * Fields that have defaults can be left out when constructing. materials starts as an empty
 * mutable list but can still be set to null, so readers must handle both cases.
 */
data class MatterDetailBean(
    val createBy: Int,
    val createByUserName: String,
    val createLongTime: Long,
    val createTime: String,
    var demandCustomer: DemandCustomer? = null,
    var demandCustomerId: Int? = null,
    var materials: MutableList<Material>? = mutableListOf(),
    val matterCode: String,
    val matterId: Int,
    var matterName: String,
    val matterNote: MatterNote?,
    var remark: String,
    val role: Int,
    var self: Int,
    var serviceCustomerInfo: ServiceCustomerInfo? = null,
    val state: Int,
    val stateName: String,
    val taskList: List<Task>,
    val taskStatistics: TaskStatistics,
    val chatTotal: Int,
    val taskSate:Int,
    val sourceId:Int,
    var updateBy: Int? = null,
    var updateByUserName: String? = null,
    var updateLongTime: Long? = null,
    var updateTime: String? = null
) {
    /**
     * Each task has its own nullable materials list, empty by default, and a commented field that
     * can change after construction.
     */
    data class Task(
        val createBy: Int,
        val createByUserName: String,
        val createLongTime: Long,
        val createTime: String,
        val doctorId: Int,
        val doctorName: String,
        var materials: MutableList<Material>? = mutableListOf(),
        val matterId: Int,
        val matterTaskId: Int,
        val matterTaskName: String,
        val stateName: String,
        val matterTaskNoteList: List<MatterTaskNote>,
        val postId: Int,
        val remark: String,
        val role: Int,
        val state: Int,
        var commented:Int
    )

    /**
     * extend and taskName default to an empty string, yet they can still be null.
     */
    data class MatterTaskNote(
        val createBy: Int,
        val createByUserName: String,
        val createLongTime: Long,
        val createTime: String,
        var extend: String? = "",
        val matterId: Int,
        val matterType: Int,
        val noteContent: String,
        val noteExplain: String,
        val noteLink: String,
        val noteType: Int,
        var taskName: String? = "",
        val matterTaskNoteId:Int,
        val handled:Int
    )
}
