/*
 * Global settings shared by every RequestWrapper: baseUrl and headers are read each time a request
 * is built, while interceptors and timeout live in the OkHttpClient, so changing them builds a new
 * client. Setters return the object for chaining, e.g. OkWrapper.baseUrl(url).timeout(10_000).
 * requestCache maps a request tag to its running Call.
 */
package com.garvefen.common.androidktx.okhttp

import okhttp3.Call
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * 全局的OkHttp配置：baseUrl、公共header、拦截器和超时，以及正在进行的请求（按tag缓存）
 */
object OkWrapper {

    /**
     * 请求地址的前缀，构建请求时才读取，所以随时可以改
     */
    var baseUrl = ""

    /**
     * 每个请求都带上的header
     */
    var headers: Array<out Pair<String, String>> = arrayOf()

    /**
     * 正在进行的请求，key是RequestWrapper.tag()
     */
    @get:JvmName("requestCache")
    val requestCache = ConcurrentHashMap<Any, Call>()

    private var interceptors: Array<out Interceptor> = arrayOf()
    /**
     * Default 15 000 ms, used for connect, read and write alike.
     */
    private var timeout = 15 * 1000L

    /**
     * Declared after interceptors and timeout because its initializer calls buildClient, which
     * reads them.
     */
    @get:JvmName("okHttpClient")
    var okHttpClient: OkHttpClient = buildClient()
        private set

    fun getOkHttpClient() = okHttpClient

    fun getRequestCache() = requestCache

    fun baseUrl(url: String): OkWrapper {
        baseUrl = url
        return this
    }

    fun headers(vararg headers: Pair<String, String>): OkWrapper {
        this.headers = headers
        return this
    }

    fun interceptors(vararg interceptors: Interceptor): OkWrapper {
        this.interceptors = interceptors
        okHttpClient = buildClient()
        return this
    }

    /**
     * 连接、读、写的超时，单位毫秒
     */
    fun timeout(timeout: Long): OkWrapper {
        this.timeout = timeout
        // Calls already started keep running on the previous client; only new calls use the
        // rebuilt one.
        okHttpClient = buildClient()
        return this
    }

    private fun buildClient(): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .connectTimeout(timeout, TimeUnit.MILLISECONDS)
            .readTimeout(timeout, TimeUnit.MILLISECONDS)
            .writeTimeout(timeout, TimeUnit.MILLISECONDS)
        interceptors.forEach { builder.addInterceptor(it) }
        return builder.build()
    }
}
