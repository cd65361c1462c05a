/*
 * Mutable query parameters. They default to page 1 and size 10, with time and state left null.
 */
package com.garvefen.healthdoctor.intention.bean

data class IntentionOrderQueryParamsBean(
    var createStartLongTime: Long? = null,
    var createStartTime: String? = null,
    var page: Int = 1,
    var pageSize: Int = 10,
    var state: Int? = null
)
