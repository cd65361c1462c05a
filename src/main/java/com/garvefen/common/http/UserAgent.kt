package com.garvefen.common.http

/**
 * The User-Agent that TokenInterceptor and CommonParamsInterceptor send with a stored token: the
 * system's agent with the token added.
 */
class UserAgent private constructor() {

    fun getUa(token: String): String = "${System.getProperty("http.agent") ?: ""} token/$token".trim()

    companion object {
        private val sInstance = UserAgent()

        @JvmStatic
        fun instance() = sInstance
    }
}
