package com.garvefen.common.bean

/**
 * 轮播图
 */
data class HomeImg(
    var id: Int? =0,
    var display_position: String? ="",
    var image_name: String? ="",
    var image_url: String? ="",
    var link_url: String? =""
)
