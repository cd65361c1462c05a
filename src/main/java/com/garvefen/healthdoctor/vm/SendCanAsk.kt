/*
 * Posts the appoint, doctor and id numbers to the doctor confirm endpoint on the shared OkHttp
 * client and returns the data field of the parsed HttpResult, or null. The call runs blocking on
 * the calling thread and is kept in OkWrapper.requestCache under its tag while it runs. Its
 * outcome passes through a CompletableDeferred that is completed on every path before it is
 * awaited.
 */
package com.garvefen.healthdoctor.vm

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.bean.HttpResult
import java.io.File
import java.io.FileOutputStream
import kotlin.io.copyTo
import kotlinx.coroutines.CompletableDeferred

suspend fun sendCanAskRequest(appointId: Long, doctorId: Long, id: Long): Any? {
    val reqWrapper = http("appoint/doctor/confirm")
        .params("appoint_id" to appointId, "doctor_id" to doctorId, "id" to id)
    // The tag ties this request to the requestCache entry registered on the next line.
    val request = reqWrapper.buildPostRequest().newBuilder().tag(reqWrapper.tag()).build()
    val callRes = OkWrapper.okHttpClient.newCall(request).apply { OkWrapper.requestCache.put(reqWrapper.tag(), this) }
    val job = CompletableDeferred<Any?>().apply {
        invokeOnCompletion {
            // Runs only when the deferred is cancelled, dropping the cache entry and aborting the
            // network call.
            if (isCancelled) {
                OkWrapper.requestCache.remove(reqWrapper.tag())
                callRes.cancel()
            }
        }
    }
    try {
        val resp = callRes.execute()
        if (resp.isSuccessful && resp.body != null) {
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
                else -> {
                    val httpResult = Gson().fromJson<Any?>(resp.body!!.string(), object : TypeToken<HttpResult<Any>>() {}.type)
                    job.complete(httpResult)
                }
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
    // An unsuccessful status, a missing body or an exception completes the deferred with null, so
    // the function then returns null.
    return (job.await() as HttpResult<*>?)?.data
}
