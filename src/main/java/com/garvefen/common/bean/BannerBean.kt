package com.garvefen.common.bean

//首页Banner展示对象
data class BannerBean(
    var id: Int? = null,
    var bannerTitle: String? = null,
    var thumbUrl: String? = null,
    var redirectValue: String? = null,
    var displayPosition: Int? = null,
)
