/*
 * Requests the article list for a channel and customer with a synchronous OkHttp GET to
 * article/list/channel. The live Call is kept in OkWrapper.requestCache, keyed by the request tag,
 * and removed in finally whether the call succeeds or throws. A CompletableDeferred carries the
 * result. Its defferedRequest handler is attached first, and then the parsed response, or null for
 * a failed status or an exception, completes it before await.
 */
package com.garvefen.common.vm

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.defferedRequest
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.bean.Article
import com.garvefen.common.bean.HttpResult
import java.io.File
import kotlinx.coroutines.CompletableDeferred

internal suspend fun ArticleVM.getChannelArticle(
    channelId: Long,
    customerId: Long
): List<Article>? {
    val reqWrapper = http("article/list/channel")
        .params(
            "channel_id" to channelId,
            "customer_id" to customerId
        )

    val request = reqWrapper.buildGetRequest()
        .newBuilder().tag(reqWrapper.tag()).build()

    val call = OkWrapper.okHttpClient.newCall(request)
    OkWrapper.requestCache[reqWrapper.tag()] = call

    val deferred = CompletableDeferred<HttpResult<List<Article>?>?>()

    // Attached before the try block, so the handler sees completion from the success, failure and
    // catch branches alike.
    deferred.invokeOnCompletion(
        defferedRequest(
            deferred,
            reqWrapper,
            call
        )
    )

    try {
        val response = call.execute()
        if (response.isSuccessful && response.body != null) {
            if (HttpResult::class.java == String::class.java) {
                deferred.complete(response.body!!.string() as HttpResult<List<Article>?>)
            } else if (HttpResult::class.java == File::class.java) {
                val file = File(reqWrapper.savePath)
                if (!file.exists()) {
                    file.createNewFile()
                }
                response.body!!.byteStream().copyTo(file.outputStream())
                deferred.complete(file as HttpResult<List<Article>?>)
            } else {
                // The anonymous TypeToken subclass keeps the HttpResult<List<Article>> generics,
                // so Gson builds Article objects instead of maps.
                deferred.complete(
                    Gson().fromJson(
                        response.body!!.string(),
                        object : TypeToken<HttpResult<List<Article>>>() {}.type
                    )
                )
            }
        } else {
            response.close()
            deferred.complete(null)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        // Any exception from execute() or from parsing yields null rather than propagating to the
        // caller.
        deferred.complete(null)
    } finally {
        OkWrapper.requestCache.remove(reqWrapper.tag())
    }

    // Null when deferred holds null or data is absent.
    return deferred.await()?.data
}
