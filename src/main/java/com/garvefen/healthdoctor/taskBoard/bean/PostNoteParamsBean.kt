/*
 * Carries a note's matter and note identifiers plus optional content, extend, remark and
 * parentNoteId, all defaulting to null.
 */
package com.garvefen.healthdoctor.taskBoard.bean

data class PostNoteParamsBean(
    val matterId: Int,
    val matterType: Int,
    val noteType: Int,
    var noteContent: String? = null,
    var extend: String? = null,
    var remark: String? = null,
    val parentNoteId: Int? = null,
)
