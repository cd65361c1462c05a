/*
 * Fetches the customer's collected article list by sending customer_id in a POST to
 * article/collect/list/, unlike the GET-based list loaders. The call is registered in
 * OkWrapper.requestCache under its tag for the length of the request and dropped in finally.
 * Completion flows through a CompletableDeferred whose defferedRequest handler is registered
 * before the blocking execute(). Success completes it with the Gson-parsed HttpResult, and failure
 * completes it with null.
 */
package com.garvefen.common.vm

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.defferedRequest
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.bean.Article
import com.garvefen.common.bean.HttpResult
import java.io.File
import kotlinx.coroutines.CompletableDeferred

internal suspend fun ArticleVM.getMySaveData(customerId: Long)
        : List<Article>? {
    val reqWrapper = http("article/collect/list/")
        .params(
            "customer_id" to customerId
        )

    val request = reqWrapper.buildPostRequest()
        .newBuilder().tag(reqWrapper.tag()).build()

    val call = OkWrapper.okHttpClient.newCall(request)
    // The tag set on the request above must match this key, so that the finally block removes the
    // right call.
    OkWrapper.requestCache[reqWrapper.tag()] = call

    val deferred = CompletableDeferred<HttpResult<List<Article>?>?>()

    deferred.invokeOnCompletion(
        defferedRequest(
            deferred,
            reqWrapper,
            call
        )
    )

    try {
        val response = call.execute()
        if (response.isSuccessful && response.body != null) {
            if (HttpResult::class.java == String::class.java) {
                deferred.complete(response.body!!.string() as HttpResult<List<Article>?>)
            } else if (HttpResult::class.java == File::class.java) {
                val file = File(reqWrapper.savePath)
                if (!file.exists()) {
                    file.createNewFile()
                }
                response.body!!.byteStream().copyTo(file.outputStream())
                deferred.complete(file as HttpResult<List<Article>?>)
            } else {
                deferred.complete(
                    Gson().fromJson(
                        response.body!!.string(),
                        object : TypeToken<HttpResult<List<Article>>>() {}.type
                    )
                )
            }
        } else {
            // A non-2xx status or a missing body leaves deferred holding null instead of throwing.
            response.close()
            deferred.complete(null)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        deferred.complete(null)
    } finally {
        OkWrapper.requestCache.remove(reqWrapper.tag())
    }
    // Every branch above completes deferred before this line, so await() returns at once.
    return deferred.await()?.data
}
