/*
 * Groups a titled, possibly null list of ListChildBean entries; the title defaults to empty.
 */
package com.garvefen.common.bean

data class ListBean(
    var title: String = "",
    var list: List<ListChildBean>? = null
)
