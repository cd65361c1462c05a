/*
 * Posts to the home image list endpoint, blocking the calling thread in call.execute(), and
 * returns the data of the parsed HttpResult, or null when the status is not successful, the body
 * is missing, or anything throws. While the call runs it sits in OkWrapper.requestCache under the
 * wrapper's tag, and the finally block removes it on every exit. The CompletableDeferred is
 * completed before it is awaited, so the last line does not wait on the network.
 */
package com.garvefen.common.vm

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.bean.HomeImg
import com.garvefen.common.bean.HttpResult
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CompletableDeferred
import okhttp3.Request

internal suspend fun getHomeImg(): ArrayList<HomeImg>? {
    // 构建request
    val reqWrapper = "static/images/list/v1_4".http()
    // The same tag keys both the Request and the cache entry.
    val request: Request = reqWrapper.buildPostRequest()
        .newBuilder()
        .tag(reqWrapper.tag())
        .build()
    val call = OkWrapper.okHttpClient.newCall(request)
    OkWrapper.requestCache[reqWrapper.tag()] = call
    val deferred = CompletableDeferred<HttpResult<ArrayList<HomeImg>>?>()
    // Only a cancelled deferred drops the cache entry and cancels the call; a normal completion
    // does nothing here.
    deferred.invokeOnCompletion {
        if (deferred.isCancelled) {
            OkWrapper.requestCache.remove(reqWrapper.tag())
            call.cancel()
        }
    }
    try {
        val response = call.execute()
        deferred.complete(
            if (response.isSuccessful && response.body != null) {
                when (HttpResult::class) {
                    String::class -> response.body?.string() as HttpResult<ArrayList<HomeImg>>
                    File::class -> {
                        val file = File(reqWrapper.getSavePath())
                        if (!file.exists()) file.createNewFile()
                        response.body!!.byteStream().copyTo(FileOutputStream(file))
                        file as HttpResult<ArrayList<HomeImg>>
                    }
                    else -> Gson().fromJson<HttpResult<ArrayList<HomeImg>>>(
                        response.body?.string(),
                        object :
                            TypeToken<HttpResult<ArrayList<HomeImg>>>() {}.type
                    )
                }
            } else {
                // The unsuccessful response is closed explicitly before yielding null.
                response.close()
                null
            }
        )
    } catch (e: Exception) {
        e.printStackTrace()
        deferred.complete(null)
    } finally {
        OkWrapper.requestCache.remove(reqWrapper.tag())
    }
    return deferred.await()?.data
}
