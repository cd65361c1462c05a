/*
 * Sends the term id as JSON to project/term/team and returns the data of the parsed
 * HttpResult<ProjectClassBean>. It returns null when the status is not successful, the body is
 * missing or an exception occurs. The call sits in OkWrapper.requestCache under its tag only while
 * the blocking execute runs. The deferred just carries the result to await, because it is
 * completed before await runs.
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

internal suspend fun requestProjectTermTeam(
    termId: Long
): ProjectBean.ProjectClassBean? {
    val reqWrapper = "project/term/team".http()
    val params = mapOf(
        "id" to termId
    )
    val json = params.toJson()
    val requestBody = reqWrapper.buildJsonBody(json)
    val request = reqWrapper.buildPostRequest(requestBody)
        .newBuilder()
        .tag(reqWrapper.tag())
        .build()
    val call = OkWrapper.okHttpClient.newCall(request)
    OkWrapper.requestCache[reqWrapper.tag()] = call

    val deferred = CompletableDeferred<HttpResult<ProjectBean.ProjectClassBean>?>()
    // Cleanup here fires only on cancellation, and normal completion relies on the finally block.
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
            // The anonymous subclass keeps the generic arguments so Gson builds the nested bean.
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

    // Null comes back both for failures and for a result whose data is null.
    return deferred.await()?.data
}
