/*
 * Posts a customer id and a term id to project/doctor/term/customer/detail and returns the User in
 * the reply's data, or null. The http wrapper builds a tagged POST with a JSON body. The OkHttp
 * call is kept in OkWrapper.requestCache under that tag while it runs, and the finally block
 * removes it whatever the outcome. The parsed HttpResult passes through a CompletableDeferred
 * before its data is read.
 */
package com.garvefen.common.vm

import com.garvefen.common.androidktx.core.toJson
import com.garvefen.common.androidktx.okhttp.http
import kotlinx.coroutines.CompletableDeferred

suspend fun getProjectDoctorTermCustomerDetail (customerId:Long,termId:Long):com.garvefen.common.bean.User?{

    val reqWrapper = http("project/doctor/term/customer/detail")
    // The keys are customerId and termId, matching the parameter names.
    val json = mapOf("customerId" to customerId,
        "termId" to termId).toJson()

    val request = reqWrapper!!.buildPostRequest(reqWrapper!!.buildJsonBody(json)).newBuilder().tag(reqWrapper!!.tag()).build()
    val call = com.garvefen.common.androidktx.okhttp.OkWrapper.okHttpClient.newCall(request)
    (com.garvefen.common.androidktx.okhttp.OkWrapper.requestCache?.put(reqWrapper!!.tag(), call))




    // If this deferred ends cancelled, its handler clears the cache entry and cancels the call.
    val deferred = CompletableDeferred<com.garvefen.common.bean.HttpResult<com.garvefen.common.bean.User>?>()
    deferred.invokeOnCompletion {
        if (deferred.isCancelled) {
            com.garvefen.common.androidktx.okhttp.OkWrapper.requestCache?.remove(reqWrapper!!.tag())
            call.cancel()
        }
    }
    try {
        // Blocks the calling thread until the server replies or an I/O error is thrown.
        val response = call.execute()
        if (response.isSuccessful && response.body != null) {
            if (com.garvefen.common.bean.HttpResult::class.java == String::class.java) {
                deferred.complete(response.body!!.string() as com.garvefen.common.bean.HttpResult<com.garvefen.common.bean.User>)
            } else if (com.garvefen.common.bean.HttpResult::class.java == java.io.File::class.java) {
                val file = java.io.File(reqWrapper!!.savePath)
                if (!file.exists()) {
                    file.createNewFile()
                }
                response.body!!.byteStream().copyTo(java.io.FileOutputStream(file))
                deferred.complete(file as com.garvefen.common.bean.HttpResult<com.garvefen.common.bean.User>)
            } else {
                // The anonymous TypeToken gives Gson the full HttpResult<User> type, so data is
                // built as a User.
                deferred.complete(com.google.gson.Gson().fromJson(response.body!!.string(),object : com.google.gson.reflect.TypeToken<com.garvefen.common.bean.HttpResult<com.garvefen.common.bean.User>>() {}.type) as com.garvefen.common.bean.HttpResult<com.garvefen.common.bean.User>?)
            }
        } else {
            // Closing the response releases its unread body.
            response.close()
            deferred.complete(null)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        deferred.complete(null)
    } finally {
        com.garvefen.common.androidktx.okhttp.OkWrapper.requestCache?.remove(reqWrapper!!.tag())
    }

    // A failed request and an empty data field both give null, so callers must check for it.
    return deferred.await()?.data
}
