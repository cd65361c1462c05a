/*
 * Fetches all channels with a bodiless POST to "channel/all" and returns the data list of the
 * parsed HttpResult. It blocks on call.execute inside the suspend function. While the request is
 * in flight, the call sits in OkWrapper.requestCache under the wrapper's tag, and the finally
 * block removes it. An unsuccessful status, an empty body or any exception yields null.
 */
package com.garvefen.common.vm

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.bean.Channel
import com.garvefen.common.bean.HttpResult
import kotlinx.coroutines.CompletableDeferred
import java.io.File

suspend fun getAllChannel(): ArrayList<Channel>? {
    val reqWrapper = "channel/all".http()

    val request = reqWrapper
        .buildPostRequest(null, false)
        .newBuilder()
        .tag(reqWrapper.tag())
        .build()

    val call = OkWrapper.okHttpClient.newCall(request)

    OkWrapper.requestCache[reqWrapper.tag()] = call

    val deferred = CompletableDeferred<HttpResult<ArrayList<Channel>>?>()

    // Only a cancelled deferred triggers cleanup here; a normal completion leaves the cache to the
    // finally block.
    deferred.invokeOnCompletion {
        if (deferred.isCancelled) {
            OkWrapper.requestCache.remove(reqWrapper.tag())
            call.cancel()
        }
    }

    try {
        val response = call.execute()
        if (response.isSuccessful && response.body != null) {
            if (HttpResult::class.java == String::class.java) {
                deferred.complete(response.body!!.string() as HttpResult<ArrayList<Channel>>)
            } else if (HttpResult::class.java == File::class.java) {
                val file = File(reqWrapper.savePath)
                if (!file.exists()) {
                    file.createNewFile()
                }

                response.body!!.byteStream().copyTo(file.outputStream())
                deferred.complete(file as HttpResult<ArrayList<Channel>>)
            } else {
                // The anonymous TypeToken subclass keeps the ArrayList<Channel> argument, so Gson
                // builds Channel objects instead of generic maps.
                deferred.complete(
                    Gson().fromJson(response.body!!.string(), object : TypeToken<HttpResult<ArrayList<Channel>>>() {}.type)
                )
            }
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

    // Null here means either the request failed or the parsed HttpResult held null data.
    return deferred.await()?.data
}
