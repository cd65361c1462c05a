/*
 * Posts a friend id as JSON to contract/block and returns the String data field of the HttpResult
 * reply, or null. It follows the same sequence as the other contract fetchers. It registers the
 * OkHttp call in OkWrapper.requestCache under the wrapper's tag, runs it, and completes a
 * CompletableDeferred with the parsed result or null. It then drops the cache entry in finally.
 */
package com.garvefen.common.vm

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.bean.HttpResult
import kotlinx.coroutines.CompletableDeferred
import java.io.File

internal suspend fun fetchContractBlock(friendId: String): String? {
    val wrapper = "contract/block".http()

    val params = mapOf<String, Any>(
        "friend_id" to friendId
    )
    val json = Gson().toJson(params)
    val requestBody = wrapper.buildJsonBody(json)
    val request =
        wrapper.buildPostRequest(requestBody).newBuilder().tag(wrapper.tag()).build()
    val call = OkWrapper.okHttpClient.newCall(request)
    // The call is registered before execute, so the entry exists for the whole time the request is
    // in flight. The finally block below removes it.
    OkWrapper.requestCache.put(wrapper.tag(), call)
    val deferred = CompletableDeferred<HttpResult<String>?>().apply {
        invokeOnCompletion {
            if (isCancelled) {
                // 被取消时移除缓存并取消请求
                OkWrapper.requestCache.remove(wrapper.tag()).also {
                    call.cancel()
                }
            }
        }
    }
    try {
        val response = call.execute()
        if (!response.isSuccessful || response.body == null) {
            // Closing the whole response releases it when the status is outside 200..299 or the
            // body is missing. A 404, for example, takes this branch, and the function returns
            // null.
            response.close()
            deferred.complete(null)
        } else {
            when (HttpResult::class.java) {
                String::class.java -> deferred.complete(response.body!!.string() as HttpResult<String>)
                File::class.java -> {
                    val saved = File(wrapper.getSavePath()).apply {
                        if (!exists()) createNewFile()
                    }
                    response.body!!.byteStream().copyTo(saved.outputStream())
                    deferred.complete(saved as HttpResult<String>)
                }
                else -> {
                    val json = response.body!!.string()
                    deferred.complete(
                        Gson().fromJson(
                            json,
                            object : TypeToken<HttpResult<String>>() {}.type
                        )
                    )
                }
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
        deferred.complete(null)
    } finally {
        OkWrapper.requestCache.remove(wrapper.tag())
    }
    return deferred.await()?.data
}
