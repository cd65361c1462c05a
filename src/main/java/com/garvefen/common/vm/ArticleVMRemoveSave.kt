/*
 * Posts a JSON body with "customer_id" and "article_id" to "article/collect/remove". While the
 * request runs, the call is kept in `OkWrapper.requestCache` under its tag. The response is parsed
 * into `HttpResult<Any>` through a `CompletableDeferred`, which is completed with null on failure.
 * Cancelling the deferred cancels the call, and the finally block always removes the cache entry.
 * The function returns `Unit`, so the caller does not receive the parsed result.
 */
package com.garvefen.common.vm

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garvefen.common.androidktx.core.toJson
import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.bean.HttpResult
import java.io.File
import kotlin.io.copyTo
import kotlinx.coroutines.CompletableDeferred

suspend fun removeSave(customerId:Long , articleId:Long){
    val wrapper = "article/collect/remove".http()
    // Both ids are serialized with `toJson()` into the JSON object that `buildJsonBody` sends as
    // the POST body.
    val json = mapOf(
        "customer_id" to customerId,
        "article_id" to articleId,
    ).toJson()
    val request = wrapper.buildPostRequest(wrapper.buildJsonBody(json)).newBuilder()
        .tag(wrapper.tag()).build()
    val call = OkWrapper.okHttpClient.newCall(request)
    // The call is registered before `execute()` so it can be reached by its tag while blocking.
    OkWrapper.requestCache[wrapper.tag()] = call
    val deferred = CompletableDeferred<HttpResult<Any>?>()
    // On cancellation, the cache entry is removed and the HTTP call is aborted.
    deferred.invokeOnCompletion {
        if (deferred.isCancelled) {
            OkWrapper.requestCache.remove(wrapper.tag())
            call.cancel()
        }
    }
    try {
        val response = call.execute()
        // A status outside 200–299 or a missing body completes with null after the body is closed.
        if (!response.isSuccessful || response.body == null) {
            response.body?.close()
            deferred.complete(null)
        } else
            when {
                HttpResult::class == String::class ->
                    deferred.complete(response.body!!.string() as HttpResult<Any>)
                HttpResult::class == File::class -> {
                    val file = File(wrapper.savePath)
                    if (!file.exists()) {
                        file.createNewFile()
                    }
                    response.body!!.byteStream().copyTo(file.outputStream())
                    deferred.complete(file as HttpResult<Any>)
                }
                else -> {
                    // `HttpResult<Any>` makes Gson fill `data` with its default types for whatever
                    // JSON the server sends.
                    val jsonStr = response.body!!.string()
                    deferred.complete(
                        Gson().fromJson<HttpResult<Any>>(
                            jsonStr,
                            object : TypeToken<HttpResult<Any>>() {}.type
                        )
                    )
                }
            }
    } catch (e: Exception) {
        e.printStackTrace()
        // Failures are printed and mapped to null instead of being thrown.
        deferred.complete(null)
    } finally {
        OkWrapper.requestCache.remove(wrapper.tag())
    }
    // This waits on the already completed deferred, and its data is not returned.
    deferred.await()?.data
}
