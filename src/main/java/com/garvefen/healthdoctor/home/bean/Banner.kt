/*
 * Holds one banner entry. Every field is nullable, and only bannerTitle and redirectValue default
 * to empty strings.
 */
package com.garvefen.healthdoctor.home.bean

data class Banner(
    var annexType: Int? = null,
    var annexUrl: String? = null,
    var bannerTitle: String? = "",
    var displayPosition: Int? = null,
    var id: Int? = null,
    var isShow: Int? = null,
    var redirectType: Int? = null,
    var redirectValue: String? = "",
    var sort: Int? = null,
    var thumbUrl: String? = null
)
