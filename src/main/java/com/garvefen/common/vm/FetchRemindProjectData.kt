/*
 * Requests the team remind list with a POST, parses the JSON reply into HttpResult<ArrayList<*>>
 * and publishes its data to AppVm.remindProjectData. While the call runs it is registered in
 * OkWrapper.requestCache under the request tag, and the finally block removes it in every outcome.
 * A CompletableDeferred carries the result, and RemindProjectDataCancelHandler is attached to it
 * so that a cancellation drops the cache entry and cancels the call. Any failure ends as a null
 * result, and a null result or null data is published as an empty list.
 */
package com.garvefen.common.vm

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.RequestWrapper
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.bean.HttpResult
import kotlinx.coroutines.CompletableDeferred
import okhttp3.Call
import java.io.File
import java.io.FileOutputStream

suspend fun fetchRemindProjectData(){
    val reqWrapper = http("project/doctor/team/remind")
    val req =
        reqWrapper.buildPostRequest()
            .newBuilder()
            .tag(
                reqWrapper.tag()
            ).build()
    val call = OkWrapper.okHttpClient.newCall(req)
    // The key is the same tag set on the request, so the cache entry and the call can be matched
    // later.
    OkWrapper.requestCache[reqWrapper.tag()] = call
    val deferred = CompletableDeferred<HttpResult<*>?>().apply {
        invokeOnCompletion(RemindProjectDataCancelHandler(this, reqWrapper, call))
    }

    try {
        // execute() is OkHttp's blocking call, so the thread of the caller's coroutine waits here
        // for the response.
        val resp = call.execute()
        if (resp.isSuccessful && null != resp.body) {
            if (HttpResult::class.java == String::class.java) {
                deferred.complete(
                    resp.body!!.string() as HttpResult<*>?
                )
            } else if (HttpResult::class.java == File::class.java) {
                val out = File(reqWrapper.savePath)
                if (!out.exists()) {
                    out.createNewFile()
                }

                resp.body!!.byteStream().copyTo(FileOutputStream(out))

                deferred.complete(
                    out as HttpResult<*>?
                )
            } else {
                deferred.complete(
                    Gson().fromJson(
                        resp.body!!.string(),
                        RemindProjectDataTypeToken().type
                    )
                )
            }
        } else {
            // Only the body is closed here. A successful status with a null body also lands in
            // this branch and yields null.
            resp.body?.close()
            deferred.complete(null)
        }

    } catch (e: Exception) {
        e.printStackTrace()
        deferred.complete(null)
    } finally {
        OkWrapper.requestCache.remove(reqWrapper.tag())
    }
    val remindProjectData = ((deferred
        .await()?.data ?: arrayListOf<ArrayList<*>>()) as ArrayList<*>)
    AppVm.remindProjectData.postValueAndSuccess( remindProjectData)
}

/**
 * Keeps the generic HttpResult<ArrayList<*>> type for Gson, which plain class literals cannot
 * express.
 */
class RemindProjectDataTypeToken:TypeToken<HttpResult<ArrayList<*>>>()

class RemindProjectDataCancelHandler(
        private val deferred: CompletableDeferred<*>,
        private val reqWrapper: RequestWrapper,
        private val call: Call
):(Throwable?)->Unit{
    /**
     * Only acts when the deferred ended by cancellation. A normal completion leaves the cache and
     * the call untouched.
     */
    override fun invoke(it: Throwable?) {
        if (deferred.isCancelled) {
            OkWrapper.requestCache.remove(reqWrapper.tag())
            call.cancel()
        }
    }

}
