/*
 * Holds one page of records plus total, current page number and page count.
 */
package com.garvefen.common.bean

import java.io.Serializable

data class ListWrapper<T>(
    var records: List<T> = ArrayList(),
    var total: Int = 10,
    var current: Int = 1,
    var pages: Int = 0
) : Serializable
