/*
 * Posts to the doctor time endpoint with the caller's query string and an empty JSON body, then
 * returns the data field of the parsed HttpResult, or null on failure. It runs the call blocking
 * and keeps it in OkWrapper.requestCache under its tag until it finishes. The result is handed
 * through a CompletableDeferred that is already completed when it is awaited.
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

suspend fun sendConfirmAskRequest(mp: String): Any? {
    // mp is appended verbatim after '?', so it must already be a formatted query string such as
    // a=1&b=2.
    val reqWrapper = http("appoint/doctor/time?$mp")
    val request = reqWrapper.buildPostRequest(reqWrapper.buildJsonBody("")).newBuilder().tag(reqWrapper.tag()).build()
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
        // Runs on success, failure and exception alike, so no tag stays cached after the call.
        OkWrapper.requestCache.remove(reqWrapper.tag())
    }
    return (job.await() as HttpResult<*>?)?.data
}
