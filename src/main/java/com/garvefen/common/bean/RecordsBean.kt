/*
 * Holds one record's content, times and image list, with defaults for every field.
 */
package com.garvefen.common.bean

data class RecordsBean (
    var id: Long = 0,
    var content: String? = null,
    var createTime: String? = null,
    var pub_time: Long = 0,
    var imageList: List<String>? = null,
)
