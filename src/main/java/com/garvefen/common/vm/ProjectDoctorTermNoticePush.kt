/*
 * Posts a term ID and content as JSON to project/doctor/term/notice/push and returns the data of
 * the parsed HttpResult, or null. The call is tagged, kept in OkWrapper.requestCache while it
 * runs, and tied to a deferred whose completion handler cancels the call only if the deferred is
 * cancelled.
 */
package com.garvefen.common.vm

import com.google.gson.Gson
import com.garvefen.common.androidktx.core.toJson
import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.bean.HttpResult
import kotlinx.coroutines.CompletableDeferred
import java.io.File
import java.io.FileOutputStream

/**
 * 消息推送
 * @param termId Long 阶段id
 * @param content String 内容
 * @return Int?
 */
suspend fun projectDoctorTermNoticePush(termId:Long,content:String):Int?{
    val reqWrapper = http("project/doctor/term/notice/push")
    val params = mapOf(
    "termId" to termId,
    "content" to content,
    )
    val call = OkWrapper.okHttpClient.newCall(
        reqWrapper.buildPostRequest(
            reqWrapper.buildJsonBody(
                params.toJson()
            )
        )
            .newBuilder()
            .tag(reqWrapper.tag())
            .build()
    )
    OkWrapper.requestCache.put(reqWrapper.tag(),call)

 val deferred = CompletableDeferred<HttpResult<Int>?>()

    deferred.invokeOnCompletion(ProjectDoctorTermNoticePushCancelHandler(deferred,reqWrapper,call))

    try {
        val response = call.execute()
        // isSuccessful means a 2xx code. A 500 reply, for example, is closed and yields null, and
        // so does any exception from execute() or from parsing.
        if (response.isSuccessful and (response.body != null)) {
            if (HttpResult::class.java == String::class.java) {
                deferred.complete(response.body!!.string() as HttpResult<Int>)
            } else if (HttpResult::class.java == File::class.java) {
                val dest = File(reqWrapper.savePath)
                if (!dest.exists()) {
                    dest.createNewFile()
                }
                response.body!!.byteStream().copyTo(FileOutputStream(dest))
                deferred.complete(dest as HttpResult<Int>)
            } else {
                val gson: Gson = Gson()
                // Parsing through the TypeToken lets Gson keep the generic HttpResult<Int>. An
                // empty body makes Gson return null, so the result is null.
                deferred.complete(gson.fromJson(response.body!!.string(), ProjectDoctorTermNoticePushTypeToken().type))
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

    val httpResult = deferred.await()
    return httpResult?.data
}
