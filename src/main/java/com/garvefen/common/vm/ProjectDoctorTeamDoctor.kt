/*
 * Posts a team id to project/doctor/team/doctor and returns the users in the reply's data field.
 * The http request wrapper builds a tagged POST with a JSON body. The OkHttp call is stored in
 * OkWrapper.requestCache under that tag while it runs, and the finally block removes it again on
 * every path. The reply is parsed by Gson into an HttpResult and passed through a
 * CompletableDeferred. Any failure ends as null and then as an empty list.
 */
package com.garvefen.common.vm

import com.garvefen.common.androidktx.core.toJson
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.bean.User
import kotlinx.coroutines.CompletableDeferred

suspend fun getProjectDoctorTeamDoctor (teamd:Long):List<User>{

    val reqWrapper = http("project/doctor/team/doctor")
    // The body is built from a map with the single key id holding teamd.
    val json = mapOf("id" to teamd).toJson()

    val request = reqWrapper!!.buildPostRequest(reqWrapper!!.buildJsonBody(json)).newBuilder().tag(reqWrapper!!.tag()).build()
    val call = com.garvefen.common.androidktx.okhttp.OkWrapper.okHttpClient.newCall(request)
    (com.garvefen.common.androidktx.okhttp.OkWrapper.requestCache?.put(reqWrapper!!.tag(), call))




    // The handler below acts only if the deferred ends cancelled. In that case it drops the cache
    // entry and cancels the HTTP call.
    val deferred = CompletableDeferred<com.garvefen.common.bean.HttpResult<List<User>>?>()
    deferred.invokeOnCompletion {
        if (deferred.isCancelled) {
            com.garvefen.common.androidktx.okhttp.OkWrapper.requestCache?.remove(reqWrapper!!.tag())
            call.cancel()
        }
    }
    try {
        // execute is OkHttp's blocking call, so the current thread waits here for the response.
        val response = call.execute()
        if (response.isSuccessful && response.body != null) {
            if (com.garvefen.common.bean.HttpResult::class.java == String::class.java) {
                deferred.complete(response.body!!.string() as com.garvefen.common.bean.HttpResult<List<User>>)
            } else if (com.garvefen.common.bean.HttpResult::class.java == java.io.File::class.java) {
                val file = java.io.File(reqWrapper!!.savePath)
                if (!file.exists()) {
                    file.createNewFile()
                }
                response.body!!.byteStream().copyTo(java.io.FileOutputStream(file))
                deferred.complete(file as com.garvefen.common.bean.HttpResult<List<User>>)
            } else {
                // The anonymous TypeToken subclass keeps the generic type HttpResult<List<User>>,
                // so Gson can build the nested list of users.
                deferred.complete(com.google.gson.Gson().fromJson(response.body!!.string(),object : com.google.gson.reflect.TypeToken<com.garvefen.common.bean.HttpResult<List<User>>>() {}.type) as com.garvefen.common.bean.HttpResult<List<User>>?)
            }
        } else {
            // The body of a non-2xx reply is never read, so the response is closed here and the
            // result is null.
            response.close()
            deferred.complete(null)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        deferred.complete(null)
    } finally {
        com.garvefen.common.androidktx.okhttp.OkWrapper.requestCache?.remove(reqWrapper!!.tag())
    }

    // A null result and null data both become an empty ArrayList, so callers never get null. For
    // example, a 500 reply returns [].
    return deferred.await()?.data?: arrayListOf()
}
