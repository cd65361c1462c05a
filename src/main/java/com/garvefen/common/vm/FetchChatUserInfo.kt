/*
 * Posts a friend id as JSON to contract/friend and turns the reply into a User, or null. While the
 * request runs, the OkHttp call is stored in OkWrapper.requestCache under the wrapper's tag. A
 * CompletableDeferred carries the parsed HttpResult to the return statement. A failed status, a
 * missing body or an exception gives null, and the finally block drops the cache entry whatever
 * the outcome.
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

internal suspend fun fetchChatUserInfo(friendId: String): User? {
    val wrapper = "contract/friend".http()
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
            // Only cancellation removes the entry and cancels the call here. Completing with a
            // result or with null leaves cleanup to the finally block.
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
                    // The body is parsed with the full generic type, so data is decoded as a User.
                    // The final .data access then returns that User, or null.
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
        e.printStackTrace()
        deferred.complete(null)
    } finally {
        // 无论成功还是失败，都要删除这个缓存
        OkWrapper.requestCache.remove(wrapper.tag())
    }
    return deferred.await()?.data
}
