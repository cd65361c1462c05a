/*
 * Posts an id to the customer status endpoint and returns the decoded status. The tagged call is
 * registered in OkWrapper's request cache, run synchronously and removed in finally, and its
 * outcome passes through a CompletableDeferred that is completed on every path before it is
 * awaited.
 */
package com.garvefen.common.vm

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.bean.CustomerStatus
import com.garvefen.common.bean.HttpResult
import kotlinx.coroutines.CompletableDeferred
import okhttp3.Call
import java.io.File

/**
 * Public entry point; it fixes the endpoint path, so only the id comes from the caller.
 */
suspend fun customerStatus(id: Long) = customerStatus("customer/status", id)


private suspend fun customerStatus(
    url: String, id: Long
): CustomerStatus? {
    val isUploadFile = false
    val reqWrapper = http(url).params("id" to id)
    val request = reqWrapper.buildPostRequest(isUploadFile = isUploadFile)
        .newBuilder()
        .tag(reqWrapper.tag())
        .build()

    val call: Call = OkWrapper.okHttpClient.newCall(request)
    // The call is stored under the same tag as the request, so it can be looked up and cancelled
    // while execute blocks.
    OkWrapper.requestCache.put(reqWrapper.tag(), call)


    val deferred = CompletableDeferred<HttpResult<CustomerStatus>?>().apply {
        invokeOnCompletion {
            if (isCancelled) {
                OkWrapper.requestCache.remove(reqWrapper.tag())
                call.cancel()
            }
        }
    }

    // Every branch completes the deferred. A failed status, a missing body or any exception gives
    // null; for example, an HTTP 500 ends in response.close() and a null return.
    try {
        val response = call.execute()
        if (response.isSuccessful && null != response.body) {
            if (HttpResult::class == String::class) {
                // For text result.
                val textResult = response.body!!.string()
                deferred.complete(textResult as HttpResult<CustomerStatus>)
            } else if (HttpResult::class == File::class) {
                // File result.
                val fileResult = File(reqWrapper.savePath)
                if (!fileResult.exists()) fileResult.createNewFile()
                val inputStream = response.body!!.byteStream()
                val fileOutputStream = fileResult.outputStream()
                inputStream.copyTo(fileOutputStream)
                deferred.complete(fileResult as HttpResult<CustomerStatus>)
            } else {
                val jsonResult = response.body!!.string()
                val type = object : TypeToken<HttpResult<CustomerStatus>>() {}.type
                deferred.complete(Gson().fromJson(jsonResult, type))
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

    // Yields the envelope's data field, or null when the request failed or carried no data.
    return deferred.await()?.data
}
