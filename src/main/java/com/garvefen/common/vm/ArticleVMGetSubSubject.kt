/*
 * Sends a GET to "subject/word/sub" with an id parameter and returns the `data` of the parsed
 * `HttpResult`, or null if the request fails. While the request runs, the OkHttp call is stored in
 * `OkWrapper.requestCache` under the wrapper's tag. A `CompletableDeferred` carries the outcome,
 * and every path completes it with a value or null. If the deferred is cancelled, a completion
 * hook cancels the call. The finally block removes the cache entry whichever way the request ends.
 */
package com.garvefen.common.vm

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.bean.HttpResult
import com.garvefen.common.bean.Subject
import java.io.File
import kotlin.io.copyTo
import kotlinx.coroutines.CompletableDeferred

suspend fun getSubSubject(
    id: Long
): List<Subject>? {
    val wrapper = "subject/word/sub".http()
        .params("id" to id)
    // The same `wrapper.tag()` value is used as the request tag and as the cache key, so both
    // point to this one call.
    val request = wrapper.buildGetRequest().newBuilder()
        .tag(wrapper.tag())
        .build()
    val call = OkWrapper.okHttpClient.newCall(request)
    // The call is registered before `execute()` so it can be looked up by its tag while it blocks.
    OkWrapper.requestCache[wrapper.tag()] = call
    val deferred = CompletableDeferred<HttpResult<List<Subject>>?>()
    // Only cancellation triggers this cleanup; a normal `complete()` call leaves the finished call
    // alone.
    deferred.invokeOnCompletion {
        if (deferred.isCancelled) {
            OkWrapper.requestCache.remove(wrapper.tag())
            call.cancel()
        }
    }
    try {
        // `execute()` blocks the current thread until the response arrives, even though the
        // function is suspend; network errors go to the catch below.
        val response = call.execute()
        // A status outside 200–299 or a missing body gives null, and any body is closed so the
        // connection is released.
        if (!response.isSuccessful || response.body == null) {
            response.body?.close()
            deferred.complete(null)
        } else
            when {
                HttpResult::class == String::class ->
                    deferred.complete(response.body!!.string() as HttpResult<List<Subject>>)
                HttpResult::class == File::class -> {
                    val file = File(wrapper.savePath)
                    if (!file.exists()) {
                        file.createNewFile()
                    }
                    response.body!!.byteStream().copyTo(file.outputStream())
                    deferred.complete(file as HttpResult<List<Subject>>)
                }
                else -> {
                    val jsonStr = response.body!!.string()
                    // The anonymous TypeToken keeps List<Subject> at runtime, so Gson
                    // builds Subject objects.
                    deferred.complete(
                        Gson().fromJson<HttpResult<List<Subject>>>(
                            jsonStr,
                            object : TypeToken<HttpResult<List<Subject>>>() {}.type
                        )
                    )
                }
            }
    } catch (e: Exception) {
        e.printStackTrace()
        // Errors become a null result instead of reaching the caller.
        deferred.complete(null)
    } finally {
        OkWrapper.requestCache.remove(wrapper.tag())
    }
    // Every path has already completed the deferred, so `await()` returns at once; a null result
    // or null `data` both give null.
    return deferred.await()?.data
}
