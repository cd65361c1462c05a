/*
 * Posts to cst/doctor-remind, blocking in call.execute(), parses the body into
 * HttpResult<ArrayList<Remind>> with Gson and posts the list to AppVm.remindCstData through
 * postValueAndSuccess. A failed status, a missing body or any exception puts null in the
 * CompletableDeferred, and the final step turns that, or a null data field, into an empty list, so
 * a value is posted on every path that returns normally. The call is held in
 * OkWrapper.requestCache under the wrapper's tag and removed in finally.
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

internal suspend fun getRemindCstData() {
    // 构建request
    val reqWrapper = "cst/doctor-remind".http()
    val request: Request = reqWrapper.buildPostRequest()
            .newBuilder()
            .tag(reqWrapper.tag())
            .build()
    val call = OkWrapper.okHttpClient.newCall(request)
    OkWrapper.requestCache[reqWrapper.tag()] = call
    val deferred = CompletableDeferred<HttpResult<ArrayList<Remind>>?>()
    deferred.invokeOnCompletion {
        if (deferred.isCancelled) {
            OkWrapper.requestCache.remove(reqWrapper.tag())
            call.cancel()
        }
    }
    try {
        // use closes the response after the block, whether parsing succeeds or throws.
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
        // Completing with null here leads to the empty-list fallback below rather than skipping
        // the post.
        deferred.complete(null)
    } finally {
        OkWrapper.requestCache.remove(reqWrapper.tag())
    }
    (deferred.await()?.data ?: arrayListOf()).run {
        AppVm.remindCstData.postValueAndSuccess(this)
    }
}
