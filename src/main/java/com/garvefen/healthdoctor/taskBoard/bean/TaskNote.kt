/*
 * Holds one note on a task or event: author, creation time as number and text, content,
 * explanation, link and a handled flag.
 */
package com.garvefen.healthdoctor.taskBoard.bean

/**
 * Only extend and taskName are mutable and nullable; both default to an empty string.
 */
data class TaskNote(
    /**创建人ID*/
    val createBy: Int,
    /**创建人*/
    val createByUserName: String,
    /**创建时间*/
    val createLongTime: Long,
    /**创建时间*/
    val createTime: String,
    var extend: String? = "",
    /**任务/事件id*/
    val matterId: Int,
    val matterType: Int,
    /**内容*/
    val noteContent: String,
    /**说明*/
    val noteExplain: String,
    /**关联*/
    val noteLink: String,
    val noteType: Int,
    val matterTaskNoteId: Int,
    var taskName: String? = "",
    val handled: Int
)
