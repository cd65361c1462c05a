/*
 * Loads a customer's collected articles with a synchronous POST and returns the parsed list. It
 * returns null if the request is unsuccessful or throws. It follows the same pattern as the other
 * article fetchers: it registers the call in requestCache under the request tag, cancels through a
 * deferred completion handler, and removes the entry in finally.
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
 * Get my article collection
 **/
suspend fun getMySaveData(customerId: Long): List<Article>? {
    val req = http("article/collect/list/")
        .params("customer_id" to customerId)
    val r = req.buildPostRequest()
    val call = OkWrapper.okHttpClient.newCall(r.newBuilder().tag(req.tag()).build())
    OkWrapper.requestCache[req.tag()] = call
    val deferred = CompletableDeferred<HttpResult<List<Article>>?>()
    deferred.invokeOnCompletion {
        //协程取消时取消接口请求
        if (deferred.isCancelled) {
            OkWrapper.requestCache.remove(req.tag())
            call.cancel()
        }
    }
    try {
        // execute blocks the current thread until the server answers or the call is cancelled.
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
                    val toJson = response.body?.string()
                    val fromJson = Gson().fromJson<HttpResult<List<Article>>>(
                        toJson,
                        object : TypeToken<HttpResult<List<Article>>>() {}.type
                    )
                    deferred.complete(fromJson)
                }
            }
        } else {
            // An unsuccessful response, or one with no body, is closed and maps to null.
            response.close()
            deferred.complete(null)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        deferred.complete(null)
    } finally {
        // This runs on every exit path, so the cache entry lasts only as long as this request.
        OkWrapper.requestCache.remove(req.tag())
    }
    // The deferred is already complete here, so await yields the parsed result or null.
    return deferred.await()?.data
}
