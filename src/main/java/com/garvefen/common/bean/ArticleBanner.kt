package com.garvefen.common.bean

/**
 * Article: 健康宣教-轮播
 */
data class ArticleBanner(
    var id: Long? = null,
    var title: String? = null,
    var cover: String? = null,
    var top_pic_url: String? = null,
    var big_pic: String? = null
)
