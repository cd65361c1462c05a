/*
 * Posts the term id, order id, content and image list as one JSON object to project/term/zone/add
 * and returns the data of the parsed HttpResult, or null. The OkHttp call is registered in
 * OkWrapper.requestCache under the request tag while the blocking execute runs and is dropped in
 * finally. Any exception, unsuccessful status or missing body completes the deferred with null,
 * which await then returns at once.
 */
package com.garvefen.common.vm

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garvefen.common.androidktx.core.toJson
import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.bean.HttpResult
import com.garvefen.common.bean.ProjectBean
import kotlinx.coroutines.CompletableDeferred

internal suspend fun requestProjectTermZoneAdd(
    termId: Long,
    orderId: Long,
    content: String,
    imageList: List<String>
): ProjectBean.ProjectClassBean? {
    val reqWrapper = "project/term/zone/add".http()
    val params = mapOf(
        "termId" to termId,
        "orderId" to orderId,
        "content" to content,
        "imageList" to imageList
    )
    val json = params.toJson()
    val requestBody = reqWrapper.buildJsonBody(json)
    val request = reqWrapper.buildPostRequest(requestBody)
        .newBuilder()
        .tag(reqWrapper.tag())
        .build()
    val call = OkWrapper.okHttpClient.newCall(request)
    // The cache entry exists from here until the finally block and is keyed by the same tag that
    // was set on the request.
    OkWrapper.requestCache[reqWrapper.tag()] = call

    val deferred = CompletableDeferred<HttpResult<ProjectBean.ProjectClassBean>?>()
    deferred.invokeOnCompletion {
        if (deferred.isCancelled) {
            OkWrapper.requestCache.remove(reqWrapper.tag())
            call.cancel()
        }
    }

    try {
        val response = call.execute()
        if (response.isSuccessful && response.body != null) {
            val bodyString = response.body!!.string()
            val typeToken = object : TypeToken<HttpResult<ProjectBean.ProjectClassBean>>() {}.type
            val result = Gson().fromJson<HttpResult<ProjectBean.ProjectClassBean>>(bodyString, typeToken)
            deferred.complete(result)
        } else {
            // Only the body is closed here, and when the body is null nothing is closed.
            response.body?.close()
            deferred.complete(null)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        deferred.complete(null)
    } finally {
        OkWrapper.requestCache.remove(reqWrapper.tag())
    }

    return deferred.await()?.data
}
