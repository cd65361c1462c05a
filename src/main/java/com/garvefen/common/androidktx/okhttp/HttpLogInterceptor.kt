/*
 * Interceptor that, when AndroidKtxConfig.isDebug is on, logs each request line with its body and
 * each response with up to 1 MB of its body.
 */
package com.garvefen.common.androidktx.okhttp

import android.util.Log
import com.garvefen.common.androidktx.AndroidKtxConfig
import okhttp3.Interceptor
import okhttp3.Response
import okio.Buffer

/**
 * 调试模式下打印请求和响应
 */
class HttpLogInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (!AndroidKtxConfig.isDebug) return chain.proceed(request)
        // Multipart bodies are logged as a placeholder; other bodies are written into a temporary
        // Buffer and read as UTF-8.
        val body = request.body?.let { b ->
            if (b.contentType()?.type == "multipart") "(multipart)"
            else Buffer().also { b.writeTo(it) }.readUtf8()
        }
        Log.d(TAG, "--> ${request.method} ${request.url} ${body.orEmpty()}")
        val response = chain.proceed(request)
        // peekBody copies at most 1 MB without consuming the response, so the caller can still
        // read the full body.
        Log.d(TAG, "<-- ${response.code} ${request.url} ${response.peekBody(1024 * 1024).string()}")
        return response
    }

    companion object {
        private const val TAG = "HttpLog"
    }
}
