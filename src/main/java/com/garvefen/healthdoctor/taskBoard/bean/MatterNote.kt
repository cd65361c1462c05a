/*
 * Immutable record of one note on a matter task, holding its creator, creation time as both text
 * and a Long, and its content.
 */
package com.garvefen.healthdoctor.taskBoard.bean

/**
 * Every field except extend must be passed; extend is nullable and defaults to an empty string.
 */
data class MatterNote(
        val createBy: Int,
        val createByUserName: String,
        val createLongTime: Long,
        val createTime: String,
        val extend: String?="",
        val matterId: Int,
        val matterType: Int,
        val noteContent: String,
        val noteExplain: String,
        val noteLink: String,
        val noteType: Int,
        val taskName: String ,
        val matterTaskId: Int,
        val matterTaskNoteId: Int,
        val handled: Int
)
