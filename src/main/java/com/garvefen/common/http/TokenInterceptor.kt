/*
 * Adds auth headers to outgoing requests and checks JSON responses for a lapsed login. When a
 * token is stored, the request gets a "token" header and a User-Agent built from that token. After
 * the call proceeds, the code parses a JSON body as HttpResult without using it up. If the
 * result's code is 99 or 98, it clears the login state and sends the app to the login screen. The
 * response is always returned as it came.
 */
package com.garvefen.common.http

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.garvefen.common.App
import com.garvefen.common.bean.HttpResult
import com.garvefen.common.data.SpHelper
import com.garvefen.common.vm.AppVm

import java.nio.charset.Charset

import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody

import okio.Buffer

class TokenInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        var token = SpHelper.getToken()
        // With no stored token, the request goes out unchanged, without either header.
        token?.also {
            val builder = request.newBuilder().addHeader("token", it)
            var ua = UserAgent.instance().getUa(it)
            builder.addHeader("User-Agent", ua)
            request = builder.build()
        }
        val response = chain.proceed(request)
        val contentType = response.header("content-type")

        contentType?.apply {
            if(contains("application/json")) {
                val responseBody: ResponseBody? = response.body
                val source = responseBody?.source()
                // Loads the whole body into the source's buffer, so the code below can read all of
                // it.
                source?.request(Long.MAX_VALUE) // Buffer the entire body.
                val buffer: Buffer? = source?.buffer
                val charset = Charset.forName("UTF-8")
                var result: HttpResult<Any>? = null
                // Reads from a clone, so the original buffer stays unread and the caller
                // downstream can still use the body.
                buffer?.clone()?.readString(charset)?.also {
                    result = GsonBuilder().setLenient().setDateFormat("yyyy-MM-dd HH:mm:ss").create().fromJson(it, object :
                        TypeToken<HttpResult<Any>>() {}.type)
                }
                // These are the values that ExceptionHandle names TOKEN_INVALID_TIME (99) and
                // TOKEN_INVALID (98); any other code, or a body that isn't JSON, leaves the
                // session alone.
                if (result != null && (result!!.code == 99 || result!!.code == 98)) {
                    AppVm.logout()
                    App.appProxy?.enterLogin(result!!.code)
                }

            }
        }

        return response
    }
}
