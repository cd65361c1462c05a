/*
 * Mutable task record: ids default to null, materials to a new empty list for each instance, and
 * state to 0.
 */
package com.garvefen.healthdoctor.taskBoard.bean

data class PostTaskBean(
    var doctorId: Int? = null,
    var materials: MutableList<Material> = arrayListOf(),
    var matterId: Int? = null,
    var matterTaskId: Int? = null,
    var matterTaskName: String = "",
    var postId: Int? = null,
    var remark: String = "",
    var state: Int = 0,
)
