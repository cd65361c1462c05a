/*
 * Fetches the default card status list with a parameterless POST. As in the customer status
 * helpers, the tagged call is cached in OkWrapper while it runs and removed in finally. Its
 * outcome goes through a CompletableDeferred whose cancellation also cancels the call.
 */
package com.garvefen.common.vm

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.bean.CardStatusDefaultData
import com.garvefen.common.bean.HttpResult
import kotlinx.coroutines.CompletableDeferred
import okhttp3.Call
import java.io.File

suspend fun getCardStatusDefault() = getCardStatusDefault("card/status/default")


private suspend fun getCardStatusDefault(
    url: String
): ArrayList<CardStatusDefaultData>? {
    val isUploadFile = false
    // No params are attached here, unlike the customer status requests.
    val reqWrapper = http(url)
    val request = reqWrapper.buildPostRequest(isUploadFile = isUploadFile)
        .newBuilder()
        .tag(reqWrapper.tag())
        .build()

    val call: Call = OkWrapper.okHttpClient.newCall(request)
    // Cached under the request tag before execute, so a cancel by tag can reach the running call.
    OkWrapper.requestCache.put(reqWrapper.tag(), call)


    val deferred = CompletableDeferred<HttpResult<ArrayList<CardStatusDefaultData>>?>().apply {
        invokeOnCompletion {
            if (isCancelled) {
                OkWrapper.requestCache.remove(reqWrapper.tag())
                call.cancel()
            }
        }
    }

    // Every branch completes the deferred before the await below, so that await does not suspend.
    try {
        val response = call.execute()
        if (response.isSuccessful && null != response.body) {
            if (HttpResult::class == String::class) {
                // For text result.
                val textResult = response.body!!.string()
                deferred.complete(textResult as HttpResult<ArrayList<CardStatusDefaultData>>)
            } else if (HttpResult::class == File::class) {
                // File result.
                val fileResult = File(reqWrapper.savePath)
                if (!fileResult.exists()) fileResult.createNewFile()
                val inputStream = response.body!!.byteStream()
                val fileOutputStream = fileResult.outputStream()
                inputStream.copyTo(fileOutputStream)
                deferred.complete(fileResult as HttpResult<ArrayList<CardStatusDefaultData>>)
            } else {
                val jsonResult = response.body!!.string()
                val type = object : TypeToken<HttpResult<ArrayList<CardStatusDefaultData>>>() {}.type
                deferred.complete(Gson().fromJson(jsonResult, type))
            }
        } else {
            // Only the body is closed on this path, and completing with null makes the function
            // return null.
            response.body?.close()
            deferred.complete(null)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        deferred.complete(null)
    } finally {
        OkWrapper.requestCache.remove(reqWrapper.tag())
    }

    // Returns the list from the envelope's data field, or null when the request failed or the
    // field was absent.
    return deferred.await()?.data
}
