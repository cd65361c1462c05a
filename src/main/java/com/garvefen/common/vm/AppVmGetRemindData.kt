/*
 * Requests reminders from fdt/doctor-remind with a blocking POST, decodes the body via Gson into
 * HttpResult<ArrayList<Remind>>, and hands the list to AppVm.remindData with postValueAndSuccess.
 * A non-success status, an absent body and thrown exceptions all complete the CompletableDeferred
 * with null, which the last step maps to an empty list, as it does a null data field.
 * OkWrapper.requestCache holds the call under the wrapper's tag until the finally block removes
 * it.
 */
package com.garvefen.common.vm

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.bean.HttpResult
import com.garvefen.common.bean.Remind
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CompletableDeferred
import okhttp3.Request

internal suspend fun getRemindData() {
    // 构建request
    val reqWrapper = "fdt/doctor-remind".http()
    val request: Request = reqWrapper.buildPostRequest()
            .newBuilder()
            .tag(reqWrapper.tag())
            .build()
    val call = OkWrapper.okHttpClient.newCall(request)
    OkWrapper.requestCache[reqWrapper.tag()] = call
    val deferred = CompletableDeferred<HttpResult<ArrayList<Remind>>?>()
    // The handler cancels the call and clears the cache entry only when the deferred was
    // cancelled.
    deferred.invokeOnCompletion {
        if (deferred.isCancelled) {
            OkWrapper.requestCache.remove(reqWrapper.tag())
            call.cancel()
        }
    }
    try {
        // Wrapping the response in use closes it after decoding, including when decoding throws.
        call.execute().use { response ->
        deferred.complete(
                if (response.isSuccessful && response.body != null) {
                    when (HttpResult::class) {
                        String::class -> response.body?.string() as HttpResult<ArrayList<Remind>>
                        File::class -> {
                            val file = File(reqWrapper.getSavePath())
                            if (!file.exists()) file.createNewFile()
                            response.body!!.byteStream().copyTo(FileOutputStream(file))
                            file as HttpResult<ArrayList<Remind>>
                        }
                        else -> Gson().fromJson<HttpResult<ArrayList<Remind>>>(
                                response.body?.string(),
                                object :
                                        TypeToken<HttpResult<ArrayList<Remind>>>() {}.type
                        )
                    }
                } else null
        )
        }
    } catch (e: Exception) {
        e.printStackTrace()
        deferred.complete(null)
    } finally {
        OkWrapper.requestCache.remove(reqWrapper.tag())
    }
    (deferred.await()?.data ?: arrayListOf()).run {
        // For example, a 500 response reaches here as an empty list, not null.
        AppVm.remindData.postValueAndSuccess(this)
    }
}
