/*
 * Posts a group IM id and a term id to project/doctor/term/chat/detail and returns the
 * ProjectClassBean in the reply's data, or null. A tagged OkHttp call is built from the http
 * request wrapper. It is stored in OkWrapper.requestCache by its tag for the length of the call,
 * and the finally block removes it. The result passes through a CompletableDeferred. If that
 * deferred is cancelled, its completion handler cancels the call and clears the cache entry.
 */
package com.garvefen.common.vm

import com.garvefen.common.androidktx.core.toJson
import com.garvefen.common.androidktx.okhttp.http
import kotlinx.coroutines.CompletableDeferred

suspend fun getProjectDoctorTermChatDetail (groupImId:String,termId:Long):com.garvefen.common.bean.ProjectBean.ProjectClassBean?{

    val reqWrapper = http("project/doctor/term/chat/detail")
    // Both values go into one JSON object, under the keys groupImId and termId.
    val json = mapOf("groupImId" to groupImId,
        "termId" to termId).toJson()

    // The tag set on the request is the same key used for the cache entry, so the call can be
    // found and removed by it.
    val request = reqWrapper!!.buildPostRequest(reqWrapper!!.buildJsonBody(json)).newBuilder().tag(reqWrapper!!.tag()).build()
    val call = com.garvefen.common.androidktx.okhttp.OkWrapper.okHttpClient.newCall(request)
    (com.garvefen.common.androidktx.okhttp.OkWrapper.requestCache?.put(reqWrapper!!.tag(), call))




    val deferred = CompletableDeferred<com.garvefen.common.bean.HttpResult<com.garvefen.common.bean.ProjectBean.ProjectClassBean>?>()
    deferred.invokeOnCompletion {
        if (deferred.isCancelled) {
            com.garvefen.common.androidktx.okhttp.OkWrapper.requestCache?.remove(reqWrapper!!.tag())
            call.cancel()
        }
    }
    try {
        val response = call.execute()
        // The body is read only when the status is 2xx and the body is not null. Every other case
        // completes with null.
        if (response.isSuccessful && response.body != null) {
            if (com.garvefen.common.bean.HttpResult::class.java == String::class.java) {
                deferred.complete(response.body!!.string() as com.garvefen.common.bean.HttpResult<com.garvefen.common.bean.ProjectBean.ProjectClassBean>)
            } else if (com.garvefen.common.bean.HttpResult::class.java == java.io.File::class.java) {
                val file = java.io.File(reqWrapper!!.savePath)
                if (!file.exists()) {
                    file.createNewFile()
                }
                response.body!!.byteStream().copyTo(java.io.FileOutputStream(file))
                deferred.complete(file as com.garvefen.common.bean.HttpResult<com.garvefen.common.bean.ProjectBean.ProjectClassBean>)
            } else {
                // Gson maps the JSON envelope into an HttpResult with a ProjectClassBean payload,
                // using an anonymous TypeToken.
                deferred.complete(com.google.gson.Gson().fromJson(response.body!!.string(),object : com.google.gson.reflect.TypeToken<com.garvefen.common.bean.HttpResult<com.garvefen.common.bean.ProjectBean.ProjectClassBean>>() {}.type) as com.garvefen.common.bean.HttpResult<com.garvefen.common.bean.ProjectBean.ProjectClassBean>?)
            }
        } else {
            response.close()
            deferred.complete(null)
        }
    } catch (e: Exception) {
        // Network and parse errors are logged and turned into null instead of being thrown.
        e.printStackTrace()
        deferred.complete(null)
    } finally {
        com.garvefen.common.androidktx.okhttp.OkWrapper.requestCache?.remove(reqWrapper!!.tag())
    }

    // The result is null when the request failed or when the reply carries no data.
    return deferred.await()?.data
}
