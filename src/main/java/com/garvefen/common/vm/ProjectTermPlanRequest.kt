/*
 * Posts the term id as a JSON body to project/term/plan and returns the data of the parsed
 * HttpResult, or null on any failure. The call is stored in OkWrapper.requestCache under the
 * request's tag before it runs and is removed in finally, whatever the outcome. execute blocks the
 * calling thread, so the deferred is already completed when await is reached.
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

internal suspend fun requestProjectTermPlan(
    termId: Long
): ProjectBean.ProjectClassBean? {
    val reqWrapper = "project/term/plan".http()
    val params = mapOf(
        "id" to termId
    )
    val json = params.toJson()
    val requestBody = reqWrapper.buildJsonBody(json)
    // Tagging with reqWrapper.tag() makes the request carry the same key as its cache entry.
    val request = reqWrapper.buildPostRequest(requestBody)
        .newBuilder()
        .tag(reqWrapper.tag())
        .build()
    val call = OkWrapper.okHttpClient.newCall(request)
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
        // A non-2xx status or an absent body gives null without parsing.
        if (response.isSuccessful && response.body != null) {
            val bodyString = response.body!!.string()
            val typeToken = object : TypeToken<HttpResult<ProjectBean.ProjectClassBean>>() {}.type
            val result = Gson().fromJson<HttpResult<ProjectBean.ProjectClassBean>>(bodyString, typeToken)
            deferred.complete(result)
        } else {
            response.close()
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
