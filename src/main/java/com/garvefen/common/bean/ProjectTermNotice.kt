/*
 * Only holds the nested DataBean type: id, content and creation time.
 */
package com.garvefen.common.bean

class ProjectTermNotice {

    data class DataBean(
        var id: Int? = null,
        var content: String? = null,
        val createTime: String? = null
    )
}
