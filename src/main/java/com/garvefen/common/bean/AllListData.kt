/*
 * Holds a tree node with id, name, code and nested child nodes, which may be null.
 */
package com.garvefen.common.bean

data class AllListData(
    var id: Int = 0,
    var name: String = "",
    var code: Int = 0,
    var children: List<AllListData>? = ArrayList()
)
