/*
 * Posts a JSON body holding the customer and article ids to "article/collect/add" and parses the
 * reply into an HttpResult. The OkHttp call runs synchronously on the coroutine's thread. While it
 * runs, it is stored in OkWrapper.requestCache under the wrapper's tag, and it is removed
 * afterwards on every path. Error statuses, missing bodies and exceptions each end in a null
 * result instead of being thrown.
 */
package com.garvefen.common.vm

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garvefen.common.androidktx.core.toJson
import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.bean.HttpResult
import kotlinx.coroutines.CompletableDeferred
import java.io.File

suspend fun addSave(customerId: Long, articleId: Long) {
    val reqWrapper = "article/collect/add".http()

    // The request is rebuilt so that it carries the same tag that keys the cache entry.
    val request = reqWrapper
        .buildPostRequest(
            reqWrapper.buildJsonBody(mapOf("customer_id" to customerId, "article_id" to articleId).toJson())
        )
        .newBuilder()
        .tag(reqWrapper.tag())
        .build()

    val call = OkWrapper.okHttpClient.newCall(request)

    OkWrapper.requestCache[reqWrapper.tag()] = call

    // Each branch below completes this deferred before await runs, so await does not wait on the
    // network.
    val deferred = CompletableDeferred<HttpResult<String>?>()

    // This runs once the deferred finishes. After a normal completion isCancelled is false and
    // nothing happens, so only a cancellation drops the cache entry and cancels the call.
    deferred.invokeOnCompletion {
        if (deferred.isCancelled) {
            OkWrapper.requestCache.remove(reqWrapper.tag())
            call.cancel()
        }
    }

    try {
        val response = call.execute()
        if (response.isSuccessful && response.body != null) {
            if (HttpResult::class.java == String::class.java) {
                deferred.complete(response.body!!.string() as HttpResult<String>)
            } else if (HttpResult::class.java == File::class.java) {
                val file = File(reqWrapper.savePath)
                if (!file.exists()) {
                    file.createNewFile()
                }

                response.body!!.byteStream().copyTo(file.outputStream())
                deferred.complete(file as HttpResult<String>)
            } else {
                deferred.complete(
                    Gson().fromJson(response.body!!.string(), object : TypeToken<HttpResult<String>>() {}.type)
                )
            }
        } else {
            // Closing the unread response releases its connection. In the success path,
            // body.string() closes the body itself.
            response.close()
            deferred.complete(null)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        deferred.complete(null)
    } finally {
        // The cache entry is cleared whether the request succeeded, failed or threw.
        OkWrapper.requestCache.remove(reqWrapper.tag())
    }

    deferred.await()?.data
}
