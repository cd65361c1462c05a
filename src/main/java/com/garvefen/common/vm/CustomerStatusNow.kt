/*
 * Runs the same customer status request, then acts on the result. When data is present and an
 * activity is on top, it queues a status dialog on the main thread. When there is no data, it
 * stores the server message on AppVm.customerStatus. The call is cached in OkWrapper by tag while
 * it runs and removed in finally, and its outcome goes through a deferred that is completed on
 * every path.
 */
package com.garvefen.common.vm

import com.blankj.utilcode.util.ActivityUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.bean.CustomerStatus
import com.garvefen.common.bean.HttpResult
import com.garvefen.common.customerstatus.DialogDispatcher
import com.garvefen.common.customerstatus.control.CustomerStatusDialogControl
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import java.io.File
import java.lang.ref.WeakReference

/**
 * Public entry point; it fixes the endpoint path, so only the id comes from the caller.
 */
suspend fun customerStatusNow(id: Long) = customerStatusNow("customer/status", id)


private suspend fun customerStatusNow(
    url: String, id: Long
): CustomerStatus? {
    val isUploadFile = false
    val reqWrapper = http(url).params("id" to id)
    val request = reqWrapper.buildPostRequest(isUploadFile = isUploadFile)
        .newBuilder()
        .tag(reqWrapper.tag())
        .build()

    val call: Call = OkWrapper.okHttpClient.newCall(request)
    // Keyed by the request's tag so the running call can be found and cancelled.
    OkWrapper.requestCache.put(reqWrapper.tag(), call)


    // Cancelling this deferred also cancels the HTTP call and drops its cache entry.
    val deferred = CompletableDeferred<HttpResult<CustomerStatus>?>().apply {
        invokeOnCompletion {
            if (isCancelled) {
                OkWrapper.requestCache.remove(reqWrapper.tag())
                call.cancel()
            }
        }
    }

    // A non-2xx status, a missing body or any exception completes the deferred with null, and the
    // code below handles that as an error.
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

    // The deferred is already completed at this point, so this await returns at once.
    val result = deferred.await()
    val resultData = result?.data
    if (resultData != null) {
        // The dialog is queued only when an activity is on top. It holds the activity weakly, so
        // the queue does not keep the activity alive.
        // the request runs off the main thread (AppVm.customerStatusNow); the dialog is shown on it
        if (ActivityUtils.getTopActivity() != null) withContext(Dispatchers.Main) {
            DialogDispatcher.addInterceptor(
                CustomerStatusDialogControl(
                    WeakReference(ActivityUtils.getTopActivity()), resultData
                )
            )
        }
    } else {
        // Reached whenever data is null, including failed requests where result itself is null;
        // the message then falls back to an empty string.
        AppVm.customerStatus.errMsg = result?.msg ?: ""
    }

    // Returned the same way whether or not a dialog was queued.
    return resultData
}
