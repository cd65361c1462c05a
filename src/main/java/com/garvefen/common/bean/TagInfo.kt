/*
 * Holds a tag's id, ragName and description as nullable, mutable properties that default to null.
 */
package com.garvefen.common.bean

data class TagInfo(
    var tagId: Int? = null,
    var ragName: String? = null,
    var tagDesc: String? = null
)
