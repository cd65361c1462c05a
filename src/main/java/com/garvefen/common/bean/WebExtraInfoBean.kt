/*
 * Holds a title and description; the rest have defaults, and only thumb may be null.
 */
package com.garvefen.common.bean

data class WebExtraInfoBean(
    val title: String,
    val desc: String,
    var thumb: String? = "",
    var isShare: Int = 0,//文章二维码是否可见
    var isFullPage: Boolean = false,
    var collectEnable: Boolean = false//是否显示收藏按钮
)
