/*
 * Posts a project id as JSON to project/detail and returns the DataBean inside the HttpResult
 * reply. It returns null when the call throws, the status is not successful or there is no body.
 * While the call runs, it is stored in OkWrapper.requestCache under the wrapper's tag, and finally
 * removes that entry.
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

/**
 * 项目详情
 *
 * @param idForProject Long 项目id
 * @return DataBean?
 */
suspend fun getProjectDetail(idForProject: Long): ProjectBean.DataBean? {
    val httpWrapper = "project/detail".http()
    // For idForProject 42, the body is built from the single-entry map id to 42.
    val json = mapOf("id" to idForProject).toJson()
    val request = httpWrapper
        .buildPostRequest(httpWrapper.buildJsonBody(json))
        .newBuilder()
        .tag(httpWrapper.tag())
        .build()
    val newCall = OkWrapper.okHttpClient.newCall(request)
    // The call is registered before it executes, so it can be found by its tag for the whole
    // request.
    OkWrapper.requestCache[httpWrapper.tag()] = newCall
    val deferred = CompletableDeferred<HttpResult<ProjectBean.DataBean>?>()
    // This runs only when the deferred ends cancelled: it drops the cache entry and cancels the
    // OkHttp call. A normal completion does nothing here.
    deferred.invokeOnCompletion {
        if (deferred.isCancelled) {
            OkWrapper.requestCache.remove(httpWrapper.tag())
            newCall.cancel()
        }
    }

    try {
        // execute runs the request synchronously on the calling thread, and use closes the
        // response on every exit.
        newCall.execute().use { response ->
            if (response.isSuccessful) {
                response.body?.let { body ->
                    val result = body.string()
                    deferred.complete(
                        Gson().fromJson<HttpResult<ProjectBean.DataBean>>(
                            result,
                            object : TypeToken<HttpResult<ProjectBean.DataBean>>() {}.type
                        )
                    )
                } ?: deferred.complete(null)
            } else {
                deferred.complete(null)
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
        deferred.complete(null)
    } finally {
        OkWrapper.requestCache.remove(httpWrapper.tag())
    }
    // Every path above completes the deferred, so await returns at once. A null result covers both
    // a failure and a reply whose data is null.
    return deferred.await()?.data
}
