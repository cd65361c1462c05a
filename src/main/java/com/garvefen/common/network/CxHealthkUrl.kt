package com.garvefen.common.network

/**
 * 域名信息
 */
object CxHealthkUrl {
    /**
     * Default base URL for createService; Retrofit requires base URLs to end with "/".
     */
    val DOMAIN get() = server("https://www.sample-health.example/")

    /**
     * The system property healthapp.server (e.g. http://127.0.0.1:8080), when set, replaces the scheme and host of
     * the address for a run; the path stays.
     */
    fun server(url: String) = System.getProperty("healthapp.server")?.let { url.replaceFirst(Regex("^https?://[^/]+"), it) } ?: url
}
