package com.garvefen.healthdoctor.vm

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garvefen.common.androidktx.core.toJson
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.bean.HttpResult
import kotlinx.coroutines.CompletableDeferred
import java.io.File
import java.io.FileOutputStream

suspend fun sendSummaryCompleteRequest(p: Map<String, Any?>): Any? {
    val s = p.toJson()

    val wrapper = http("appoint/summary/add-or-update")
    val deferred = CompletableDeferred<HttpResult<Any>?>()
    val call = wrapper
        .buildPostRequest(wrapper.buildJsonBody(s))
        .newBuilder()
        .tag(wrapper.tag())
        .build()
        .let {
            OkWrapper.okHttpClient.newCall(it)
        }.apply {
            // Registered under the wrapper's tag so the pending request can be looked up and
            // cancelled; the finally block removes the entry on every exit path.
            OkWrapper.requestCache[wrapper.tag()] = this
        }
    // Only cancellation of the deferred cancels the OkHttp call; normal completion leaves it
    // alone.
    deferred.invokeOnCompletion {
        if (deferred.isCancelled) {
            OkWrapper.requestCache.remove(wrapper.tag())
            call.cancel()
        }
    }
    try {
        // execute() blocks the calling thread until the response or a failure arrives.
        val response = call.execute()
        if (response.isSuccessful && response.body != null) {
            if (HttpResult::class.java == String::class.java) {
                @Suppress("UNCHECKED_CAST")
                deferred.complete(response.body!!.string() as HttpResult<Any>)
            } else if (HttpResult::class.java == File::class.java) {
                val file = File(wrapper.savePath)
                if (!file.exists()) {
                    file.createNewFile()
                }
                response.body!!.byteStream().copyTo(FileOutputStream(file))
                @Suppress("UNCHECKED_CAST")
                deferred.complete(file as HttpResult<Any>)
            } else {
                deferred.complete(
                    Gson().fromJson<HttpResult<Any>>(
                        response.body!!.string(),
                        object : TypeToken<HttpResult<Any>>() {}.type
                    )
                )
            }
        } else {
            response.close()
            deferred.complete(null)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        // Any exception, including a JSON parse failure, becomes a null result instead of
        // propagating.
        deferred.complete(null)
    } finally {
        OkWrapper.requestCache.remove(wrapper.tag())
    }
    // Null on a non-2xx response, a missing body or an exception; otherwise the parsed result's
    // data field.
    return deferred.await()?.data
}
