package com.garvefen.healthdoctor.workOrder.bean

/**
 * 工单进度信息 bean 类
 */
data class WorkOrderNote(
    val createBy: Int,
    val createByUserName: String,//添加进度的人
    val createLongTime: Long,
    val createTime: String,
    val extend: String,
    val handled: Int,
    val matterId: Int,
    val matterName: String,
    val matterTaskNoteId: Int,
    val matterType: Int,
    val noteContent: String,//所有状态都会有的 必返
    val noteExplain: String,//状态说明 必返
    val noteLink: String,
    val noteType: Int

)
