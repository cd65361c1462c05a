/*
 * Fetches the articles for one subject with a blocking OkHttp GET and returns the parsed data
 * list, or null on failure. While it runs, the call is stored in OkWrapper.requestCache under the
 * request tag, and the finally block removes it. A CompletableDeferred tied to the caller's Job
 * carries the result. If that Job is cancelled, the deferred's completion handler removes the
 * cache entry and cancels the call.
 */
package com.garvefen.common.vm

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.bean.Article
import com.garvefen.common.bean.HttpResult
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlin.coroutines.coroutineContext
import java.io.File

/**
 * Get articles by subject_id
 **/
suspend fun getArticleWithSubWord(subjectId: Long, customerId: Long): List<Article>? {
    val req = http("article/list/subject")
        .params("subject_id" to subjectId, "customer_id" to customerId)
    val r = req.buildGetRequest()
    // The OkHttp request gets req.tag() as its tag, so it matches its requestCache key.
    val call = OkWrapper.okHttpClient.newCall(r.newBuilder().tag(req.tag()).build())
    OkWrapper.requestCache[req.tag()] = call
    // With the caller's Job as parent, cancelling the coroutine cancels this deferred and fires
    // the handler below; await then throws CancellationException instead of returning.
    val deferred = CompletableDeferred<HttpResult<List<Article>>?>(coroutineContext[Job])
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
                    val toJson = response.body?.string()
                    // The anonymous TypeToken keeps the List<Article> generic type, which erasure
                    // would otherwise lose during Gson parsing.
                    val fromJson = Gson().fromJson<HttpResult<List<Article>>>(
                        toJson,
                        object : TypeToken<HttpResult<List<Article>>>() {}.type
                    )
                    deferred.complete(fromJson)
                }
            }
        } else {
            response.close()
            deferred.complete(null)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        deferred.complete(null)
    } finally {
        OkWrapper.requestCache.remove(req.tag())
    }
    // Every path above completes the deferred, so await returns at once unless it was cancelled;
    // data is null after any failure.
    return deferred.await()?.data
}
