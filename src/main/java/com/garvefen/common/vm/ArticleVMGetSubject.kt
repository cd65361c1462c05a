/*
 * Same blocking GET flow as the sub-subject fetch, but against "subject/word/show" with no
 * parameters, returning the parsed list or null. The call is kept in `OkWrapper.requestCache` by
 * tag while it runs. A `CompletableDeferred` holds the outcome, and cancelling it cancels the
 * call. The finally block always clears the cache entry.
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

suspend fun getSubject(
): List<Subject>? {
    val wrapper = "subject/word/show".http()
    val request = wrapper.buildGetRequest().newBuilder()
        .tag(wrapper.tag())
        .build()
    val call = OkWrapper.okHttpClient.newCall(request)
    // The call is stored under its tag before executing so it can be found while the request is in
    // flight.
    OkWrapper.requestCache[wrapper.tag()] = call
    val deferred = CompletableDeferred<HttpResult<List<Subject>>?>()
    // This hook acts only on cancellation, removing the entry and aborting the HTTP call.
    deferred.invokeOnCompletion {
        if (deferred.isCancelled) {
            OkWrapper.requestCache.remove(wrapper.tag())
            call.cancel()
        }
    }
    try {
        val response = call.execute()
        // A non-2xx status or absent body yields null; `response.close()` releases the connection
        // in this case.
        if (!response.isSuccessful || response.body == null) {
            response.close()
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
                    // The whole body is read into memory as a string before Gson parses it.
                    val jsonStr = response.body!!.string()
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
        // Any exception during execution or parsing is printed and turned into a null result.
        deferred.complete(null)
    } finally {
        OkWrapper.requestCache.remove(wrapper.tag())
    }
    // The deferred is already completed here, so this returns without suspending.
    return deferred.await()?.data
}
