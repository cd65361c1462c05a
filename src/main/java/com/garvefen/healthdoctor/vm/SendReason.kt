/*
 * Submits an unfinished appointment summary: the map is serialized to JSON, posted through the
 * shared OkHttp client and parsed as an HttpResult. The outcome is then reported to the view
 * model's sendReasonState before the function returns, so both observers of that state and the
 * caller learn whether it succeeded.
 */
package com.garvefen.healthdoctor.vm

import com.blankj.utilcode.util.LogUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garvefen.common.androidktx.core.toJson
import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.bean.HttpResult
import java.io.File
import java.io.FileOutputStream
import kotlin.io.copyTo
import kotlinx.coroutines.CompletableDeferred

/**
 * Sends the map as a JSON body, reports the outcome on vm.sendReasonState and also returns the
 * parsed result when it succeeded (null otherwise, so launchAndSmartPost posts no success over the error).
 */
suspend fun sendReasonRequest(map: Map<String, Any?>, vm: AppointOrderVM): HttpResult<*>? {
    val reqWrapper = http("appoint/summary/unFinish")
    val request = reqWrapper.buildPostRequest(reqWrapper.buildJsonBody(map.toJson())).newBuilder().tag(reqWrapper.tag()).build()
    val callRes = OkWrapper.okHttpClient.newCall(request).apply { OkWrapper.requestCache.put(reqWrapper.tag(), this) }
    val job = CompletableDeferred<Any?>().apply {
        invokeOnCompletion {
            if (isCancelled) {
                OkWrapper.requestCache.remove(reqWrapper.tag())
                callRes.cancel()
            }
        }
    }
    try {
        val resp = callRes.execute()
        if (resp.isSuccessful && resp.body != null) {
            // HttpResult's class equals neither String nor File, so the response body is parsed by
            // Gson into HttpResult<Any>.
            when (HttpResult::class.java as Class<*>) {
                String::class.java -> job.complete(resp.body!!.string())
                File::class.java -> {
                    val file = File(reqWrapper.savePath)
                    if (!file.exists()) {
                        file.createNewFile()
                    }
                    resp.body!!.byteStream().copyTo(FileOutputStream(file))
                    job.complete(file)
                }
                else -> job.complete(Gson().fromJson<Any?>(resp.body!!.string(), object : TypeToken<HttpResult<Any>>() {}.type))
            }
        } else {
            resp.close()
            job.complete(null)
        }

    } catch (e: Exception) {
        e.printStackTrace()
        job.complete(null)
    } finally {
        OkWrapper.requestCache.remove(reqWrapper.tag())
    }
    // Null here means the HTTP status was not successful, the body was missing or an exception was
    // thrown, and it leads to the error branch.
    val result = job.await() as HttpResult<*>?
    if (result?.isSuccess() == true) {
        LogUtils.e("sendReasonState true")
        vm.sendReasonState.postSuccess()
    } else {
        LogUtils.e("sendReasonState false")
        // errMsg is set before postError so that observers reading it on the error event see the
        // server message, or empty text when there is no result.
        vm.sendReasonState.errMsg = result?.msg ?: ""
        vm.sendReasonState.postError()
    }
    return result?.takeIf { it.isSuccess() }

}
