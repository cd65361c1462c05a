/*
 * Holds one note attached to a work-order matter, read by the adapter for the creator, the time
 * and the link detail.
 */
package com.garvefen.healthdoctor.workOrder.bean

data class MatterNote(
    val createBy: Int,
    val createByUserName: String,
    val createLongTime: Long,
    val createTime: String,
    var extend: String? = "",
    val matterId: Int,
    val matterType: Int,
    var noteContent: String? = "",
    var noteExplain: String? = "",
    var noteLink: String? = "",
    val noteType: Int,
    val matterTaskNoteId: Int,
    var matterName: String? = "",
    val handled:Int
)
