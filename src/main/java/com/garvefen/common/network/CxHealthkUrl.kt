package com.garvefen.common.network

/**
 * 域名信息
 */
object CxHealthkUrl {
    /**
     * Default base URL for createService; Retrofit requires base URLs to end with "/".
     */
    const val DOMAIN = "https://www.sample-health.example/"
}
