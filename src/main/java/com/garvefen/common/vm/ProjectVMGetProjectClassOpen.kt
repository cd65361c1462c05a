/*
 * Activates a class by posting its id as JSON to project/term/detail/default, and returns the data
 * of the parsed HttpResult as a class bean, or null. The call's execute runs on Dispatchers.IO
 * while the call sits in OkWrapper.requestCache under the wrapper's tag. The finally block always
 * removes that entry, and a CompletableDeferred carries the parsed result back out.
 */
package com.garvefen.common.vm

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garvefen.common.androidktx.core.toJson
import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.bean.HttpResult
import com.garvefen.common.bean.ProjectBean
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.io.copyTo

/**
 * 激活课程
 *
 * 参数: id
 */
suspend fun getProjectClassOpen(class_id: Long): ProjectBean.ProjectClassBean? {
    val requestWrapper = http("project/term/detail/default")
    val json = mapOf("id" to class_id).toJson()
    val requestBody = requestWrapper.buildJsonBody(json)

    // Retagging the built request keeps the call's tag equal to the cache key used for cleanup.
    val request = requestWrapper.buildPostRequest(requestBody)
        .newBuilder()
        .tag(requestWrapper.tag())
        .build()
    val call = OkWrapper.okHttpClient.newCall(request)
    //添加取消
    OkWrapper.requestCache[requestWrapper.tag()] = call

    val deferred = CompletableDeferred<HttpResult<ProjectBean.ProjectClassBean>?>()
    deferred.invokeOnCompletion {
        if (deferred.isCancelled) {
            OkWrapper.requestCache.remove(requestWrapper.tag())
            call.cancel()
        }
    }
    try {
        withContext(Dispatchers.IO) { call.execute().use { response ->
        if (response.isSuccessful && response.body != null) {
            val result: HttpResult<ProjectBean.ProjectClassBean>? =
                when (HttpResult::class.java as Class<*>) {
                    String::class.java -> response.body!!.string() as HttpResult<ProjectBean.ProjectClassBean>

                    File::class.java -> {
                        val file = File(requestWrapper.savePath)

                        if (!file.exists()) {
                            file.createNewFile()
                        }
                        response.body!!.byteStream().copyTo(file.outputStream())
                        file as HttpResult<ProjectBean.ProjectClassBean>
                    }

                    else -> {

                        // The anonymous TypeToken subclass keeps the generic
                        // HttpResult<ProjectClassBean> type for Gson; a body that parses to JSON
                        // null gives a null result.
                        Gson().fromJson(
                            response.body!!.string(),
                            object : TypeToken<HttpResult<ProjectBean.ProjectClassBean?>?>() {}.getType()
                        )
                    }
                }

            deferred.complete(result)
        } else {
            deferred.complete(null)
        }
        } }
    } catch (e: Exception) {
        // Any exception, such as an IO failure or malformed JSON, is printed and completes the
        // deferred with null.
        e.printStackTrace()
        deferred.complete(null)
    } finally {
        OkWrapper.requestCache.remove(requestWrapper.tag())
    }
    // Await does not suspend here because every path has already completed the deferred; a null
    // result or null data both yield null.
    return deferred.await()?.data
}
