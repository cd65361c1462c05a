/*
 * OkHttp interceptor that adds the stored token to each request and passes each JSON response
 * body, as text, to tokenAction, leaving the body readable downstream.
 */
package com.garvefen.common.okhttp

import com.garvefen.common.androidktx.core.sp
import java.io.IOException
import java.nio.charset.Charset
import okhttp3.Interceptor
import okhttp3.Response

class TokenInterceptor(
    var tokenAction: (responseString: String) -> Unit,
    private var isBearerToken: Boolean = false
) :

    Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        var string = sp().getString("token", null)

        // With no saved token the request is sent unchanged; otherwise the header is token:
        // <value>, or Authorization: bearer <value> when isBearerToken is true.
        string?.also { token ->
            request = request.newBuilder().let {
                if (!isBearerToken) {
                    it.addHeader("token", token)
                } else {
                    it.addHeader("Authorization", "bearer $token")
                }
            }.build()
        }

        val response = chain.proceed(request)

        response.header("content-type")?.also {
            if (it.contains("application/json")) {

                val source = response.body?.source()
                // Buffer the entire body.
                source?.request(Long.MAX_VALUE)

                val buffer = source?.buffer

                // Reading a clone leaves the buffered bytes intact, so the caller can still
                // consume the body.
                val responseBody: String? = buffer?.clone()?.readString(Charset.forName("UTF-8"))
                responseBody?.also {
                    tokenAction(it)
                }
            }
        }
        return response

    }


}
