/*
 * Posts an order ID, customer ID, term ID and content as JSON to project/doctor/term/plan and
 * returns the data of the parsed HttpResult<Int>, or null. The tagged call stays in
 * OkWrapper.requestCache only while it runs. A deferred carries the outcome, and its completion
 * handler cancels the call if the deferred is cancelled.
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
 * 新增阶段
 * @param orderId Long 订单id
 * @param customerId Long  顾客id
 * @param termId Long 阶段id
 * @param content String 描述
 * @return Int?
 */
suspend fun projectDoctorTermPlan(orderId:Long,customerId:Long,termId:Long,content:String):Int?{
    val reqWrapper = http("project/doctor/term/plan")
    val params = mapOf(
    "orderId" to orderId,
    "customerId" to customerId,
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

    // The handler is attached before execute(), so it sees whichever completion happens. On
    // complete() it does nothing, and on cancel() it cancels the call.
    deferred.invokeOnCompletion(ProjectDoctorTermPlanCancelHandler(deferred,reqWrapper,call))

    try {
        // execute() runs the request synchronously on the calling thread. Network and parse errors
        // fall into the catch and complete the deferred with null.
        val response = call.execute()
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
                deferred.complete(gson.fromJson(response.body!!.string(), ProjectDoctorTermPlanTypeToken().type))
            }
        } else {
            response.close()
            deferred.complete(null)
        }

    } catch (e: Exception) {
        e.printStackTrace()
        deferred.complete(null)
    } finally {
        // This runs on success, failure and exception alike, so no finished call stays cached
        // under this tag.
        OkWrapper.requestCache.remove(reqWrapper.tag())
    }

    val httpResult = deferred.await()
    return httpResult?.data
}
