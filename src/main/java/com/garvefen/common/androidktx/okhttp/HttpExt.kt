package com.garvefen.common.androidktx.okhttp

/**
 * 以url创建请求，等同于url.http()
 */
fun http(url: String, tag: Any? = null, baseUrlTag: String = "", baseUrl: String? = null) =
    RequestWrapper(url, tag, baseUrlTag, baseUrl)
