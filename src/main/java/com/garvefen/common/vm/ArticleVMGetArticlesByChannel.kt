/*
 * Requests one page of a channel's articles with a synchronous GET and returns the parsed list, or
 * null. The request carries channel, customer, page and page size as parameters. While the call
 * runs, it is kept in OkWrapper.requestCache under the request tag, and the finally block removes
 * it. A completion handler on the deferred cancels the call and drops the cache entry if the
 * deferred is cancelled.
 */
package com.garvefen.common.vm

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.bean.Article
import com.garvefen.common.bean.HttpResult
import kotlinx.coroutines.CompletableDeferred
import java.io.File

/**
 * Get a page of articles by channel_id
 **/
suspend fun getArticlesByChannel(channelId: Long, customerId: Long, page: Int, pageSize: Int): List<Article>? {
    val req = http("article/pageList/channel")
        .params(
            "channelId" to channelId,
            "customerId" to customerId,
            "page" to page,
            "pageSize" to pageSize
        )
    val r = req.buildGetRequest()
    val call = OkWrapper.okHttpClient.newCall(r.newBuilder().tag(req.tag()).build())
    OkWrapper.requestCache[req.tag()] = call
    // This deferred has no parent Job, so the handler below acts only when the deferred itself is
    // cancelled.
    val deferred = CompletableDeferred<HttpResult<List<Article>>?>()
    deferred.invokeOnCompletion {
        //协程取消时取消接口请求
        if (deferred.isCancelled) {
            OkWrapper.requestCache.remove(req.tag())
            call.cancel()
        }
    }
    try {
        val response = call.execute()
        if (response.isSuccessful && response.body != null) {
            when (HttpResult::class.java as Class<*>) {
                String::class.java -> deferred.complete(response.body?.string() as HttpResult<List<Article>>)
                File::class.java -> {
                    val file = File(req.savePath)
                    if (!file.exists())
                        file.createNewFile()
                    response.body?.byteStream()?.copyTo(file.outputStream())
                    deferred.complete(file as HttpResult<List<Article>>)
                }
                else -> {
                    // Reads the whole body as text before Gson parses it into
                    // HttpResult<List<Article>>.
                    val toJson = response.body?.string()
                    val fromJson = Gson().fromJson<HttpResult<List<Article>>>(
                        toJson,
                        object : TypeToken<HttpResult<List<Article>>>() {}.type
                    )
                    deferred.complete(fromJson)
                }
            }
        } else {
            // On an unsuccessful response, the body is closed before null is returned, which
            // releases its resources.
            response.body?.close()
            deferred.complete(null)
        }
    } catch (e: Exception) {
        // Exceptions, such as the IOException thrown by a cancelled call, are printed and become a
        // null result instead of propagating.
        e.printStackTrace()
        deferred.complete(null)
    } finally {
        OkWrapper.requestCache.remove(req.tag())
    }
    // The result is null for a failed request or when the parsed HttpResult has no data.
    return deferred.await()?.data
}
