/*
 * Posts a group message with text, attachment string and target group ids to
 * project/doctor/group/msg and returns the Int data from the HttpResult reply. The result is null
 * when the call throws, the status is not successful or the body is missing. The call sits in
 * OkWrapper.requestCache under the wrapper's tag until finally removes it. Cancelling the deferred
 * drops the entry and cancels the call.
 */
package com.garvefen.common.vm

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garvefen.common.androidktx.core.toJson
import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.bean.HttpResult
import kotlinx.coroutines.CompletableDeferred

/**
 * 项目-发送群消息
 *
 * @param termId Long 学期id
 * @param sender Long 发送人id
 * @param content String 消息内容
 * @param imgsString String 图片
 * @param msgGroupIds List<String> 群组id
 */
suspend fun getProjectDoctorGroupMsg(
    termId: Long,
    sender: Long,
    content: String,
    imgsString: String,
    msgGroupIds: List<String>,
): Int? {
    val httpWrapper = "project/doctor/group/msg".http()
    // imgsString is sent under the key attache, and msgGroupIds goes out as a list of strings. For
    // example, two ids give a two-element array.
    val json = mapOf(
        "termId" to termId,
        "sender" to sender,
        "content" to content,
        "attache" to imgsString,
        "msgGroupIds" to msgGroupIds,
    ).toJson()
    val request = httpWrapper
        .buildPostRequest(httpWrapper.buildJsonBody(json))
        .newBuilder()
        .tag(httpWrapper.tag())
        .build()
    val newCall = OkWrapper.okHttpClient.newCall(request)
    OkWrapper.requestCache[httpWrapper.tag()] = newCall
    // The deferred is typed as HttpResult<Int>, so Gson reads the data field as an integer.
    val deferred = CompletableDeferred<HttpResult<Int>?>()
    deferred.invokeOnCompletion {
        if (deferred.isCancelled) {
            OkWrapper.requestCache.remove(httpWrapper.tag())
            newCall.cancel()
        }
    }

    try {
        newCall.execute().use { response ->
            if (response.isSuccessful) {
                // A response with no body completes the deferred with null instead of parsing.
                response.body?.let { body ->
                    val result = body.string()
                    deferred.complete(
                        Gson().fromJson<HttpResult<Int>>(
                            result,
                            object : TypeToken<HttpResult<Int>>() {}.type
                        )
                    )
                } ?: deferred.complete(null)
            } else {
                deferred.complete(null)
            }
        }
    } catch (e: Exception) {
        // Exceptions from execute, from reading the body or from Gson parsing all land here and
        // turn into a null result.
        e.printStackTrace()
        deferred.complete(null)
    } finally {
        OkWrapper.requestCache.remove(httpWrapper.tag())
    }
    // The deferred is already complete on every path, so await does not suspend. Callers cannot
    // tell a failure from a reply whose data is null.
    return deferred.await()?.data
}
