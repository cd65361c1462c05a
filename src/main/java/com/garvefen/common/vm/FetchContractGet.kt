/*
 * Posts a friend id as JSON to contract/get and returns the User from the reply's data field. It
 * returns null when the call fails, throws, or gets a status outside 2xx. The call is stored in
 * OkWrapper.requestCache under the wrapper's tag while the request runs. A CompletableDeferred
 * carries the parsed HttpResult to the return statement.
 */
package com.garvefen.common.vm

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.bean.HttpResult
import com.garvefen.common.bean.User
import kotlinx.coroutines.CompletableDeferred
import java.io.File

internal suspend fun fetchContractGet(friendId: String): User? {
    val wrapper = "contract/get".http()

    val params = mapOf<String, Any>(
        "friend_id" to friendId
    )
    val json = Gson().toJson(params)
    val requestBody = wrapper.buildJsonBody(json)
    val request =
        wrapper.buildPostRequest(requestBody).newBuilder().tag(wrapper.tag()).build()
    val call = OkWrapper.okHttpClient.newCall(request)
    OkWrapper.requestCache.put(wrapper.tag(), call)
    val deferred = CompletableDeferred<HttpResult<User>?>().apply {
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
        // A 500 status or a missing body takes this branch and yields null. Only the body, when
        // present, is closed here.
        if (!response.isSuccessful || response.body == null) {
            response.body?.close()
            deferred.complete(null)
        } else {
            when (HttpResult::class.java) {
                String::class.java -> deferred.complete(response.body!!.string() as HttpResult<User>)
                File::class.java -> {
                    val saved = File(wrapper.getSavePath()).apply {
                        // 如果下载文件不存在，我们就自己建
                        if (!exists()) createNewFile()
                    }
                    response.body!!.byteStream().copyTo(saved.outputStream())
                    deferred.complete(saved as HttpResult<User>)
                }
                else -> {
                    val json = response.body!!.string()
                    deferred.complete(
                        Gson().fromJson(
                            json,
                            object : TypeToken<HttpResult<User>>() {}.type
                        )
                    )
                }
            }
        }
    } catch (e: Exception) {
        // Exceptions from execute or from JSON parsing are logged and turned into a null result
        // instead of reaching the caller.
        e.printStackTrace()
        deferred.complete(null)
    } finally {
        // This runs after success, failure and exception alike, so the tag's cache entry is
        // dropped once the request has finished.
        OkWrapper.requestCache.remove(wrapper.tag())
    }
    return deferred.await()?.data
}
