/*
 * Loads the default project data by posting to project/default, with no body built here, and
 * returns the data of the parsed HttpResult, or null. Unlike the class calls, the whole function
 * runs inside withContext(Dispatchers.IO), including the final await, so execute blocks an IO
 * thread directly. The call is cached under the wrapper's tag until the finally block removes it.
 */
package com.garvefen.common.vm

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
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
 * 获取默认的数据
 */
suspend fun getProjectDefault(): ProjectBean.ProjectDefaultDataBean? = withContext(Dispatchers.IO) {
    val requestWrapper = http("project/default")

    val request = requestWrapper.buildPostRequest()
        .newBuilder()
        .tag(requestWrapper.tag())
        .build()
    val call = OkWrapper.okHttpClient.newCall(request)
    //添加取消
    OkWrapper.requestCache[requestWrapper.tag()] = call

    val deferred = CompletableDeferred<HttpResult<ProjectBean.ProjectDefaultDataBean>?>()
    // Cancelling the deferred removes the cache entry and cancels the call; a normal complete does
    // neither.
    deferred.invokeOnCompletion {
        if (deferred.isCancelled) {
            OkWrapper.requestCache.remove(requestWrapper.tag())
            call.cancel()
        }
    }
    try {
        call.execute().use { response ->
        if (response.isSuccessful && response.body != null) {
            val result: HttpResult<ProjectBean.ProjectDefaultDataBean>? =
                when (HttpResult::class.java as Class<*>) {
                    String::class.java -> response.body!!.string() as HttpResult<ProjectBean.ProjectDefaultDataBean>

                    File::class.java -> {
                        val file = File(requestWrapper.savePath)

                        if (!file.exists()) {
                            file.createNewFile()
                        }
                        response.body!!.byteStream().copyTo(file.outputStream())
                        file as HttpResult<ProjectBean.ProjectDefaultDataBean>
                    }

                    else -> {

                        // Gson reads the text into HttpResult<ProjectDefaultDataBean> via the
                        // TypeToken; an empty body string gives null.
                        Gson().fromJson(
                            response.body!!.string(),
                            object :
                                TypeToken<HttpResult<ProjectBean.ProjectDefaultDataBean?>?>() {}.getType()
                        )
                    }
                }

            deferred.complete(result)
        } else {
            // A non-successful status code or a null body produces null, not an exception.
            deferred.complete(null)
        }
        }
    } catch (e: Exception) {
        e.printStackTrace()
        deferred.complete(null)
    } finally {
        OkWrapper.requestCache.remove(requestWrapper.tag())
    }
    // This last expression is the withContext result; the deferred is already complete, so await
    // returns immediately.
    deferred.await()?.data
}
