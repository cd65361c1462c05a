/*
 * Fetches the project list with a POST to project/list and returns the DataBean list from the
 * parsed HttpResult, or null. The tagged call is cached in OkWrapper.requestCache while it runs
 * and is linked to a deferred whose handler cancels the call on cancellation.
 */
package com.garvefen.common.vm

import com.google.gson.Gson
import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.bean.HttpResult
import com.garvefen.common.bean.ProjectBean
import kotlinx.coroutines.CompletableDeferred
import java.io.File
import java.io.FileOutputStream

suspend fun projectList():List<ProjectBean.DataBean>?{
    val reqWrapper = http("project/list")
    // buildPostRequest() gets no body argument here, unlike the calls that send parameters.
    val call = OkWrapper.okHttpClient.newCall(
        reqWrapper.buildPostRequest(
        )
            .newBuilder()
            .tag(reqWrapper.tag())
            .build()
    )
    OkWrapper.requestCache.put(reqWrapper.tag(),call)

 val deferred = CompletableDeferred<HttpResult<List<ProjectBean.DataBean>>?>()

    deferred.invokeOnCompletion(ProjectListCancelHandler(deferred,reqWrapper,call))

    try {
        val response = call.execute()
        if (response.isSuccessful and (response.body != null)) {
            if (HttpResult::class.java == String::class.java) {
                deferred.complete(response.body!!.string() as HttpResult<List<ProjectBean.DataBean>>)
            } else if (HttpResult::class.java == File::class.java) {
                val dest = File(reqWrapper.savePath)
                if (!dest.exists()) {
                    dest.createNewFile()
                }
                response.body!!.byteStream().copyTo(FileOutputStream(dest))
                deferred.complete(dest as HttpResult<List<ProjectBean.DataBean>>)
            } else {
                val gson: Gson = Gson()
                deferred.complete(gson.fromJson(response.body!!.string(), ProjectListTypeToken().type))
            }
        } else {
            // On a non-2xx reply only the body is closed. The safe call skips a null body, and the
            // result is null.
            response.body?.close()
            deferred.complete(null)
        }

    } catch (e: Exception) {
        e.printStackTrace()
        deferred.complete(null)
    } finally {
        OkWrapper.requestCache.remove(reqWrapper.tag())
    }

    val httpResult = deferred.await()
    // Returns null when the reply failed or the parsed JSON had no data. An empty list is returned
    // as an empty list.
    return httpResult?.data
}
