/*
 * Loads the articles for a subject and customer through a blocking OkHttp GET to
 * article/list/subject. While the call runs, it sits in OkWrapper.requestCache under the request's
 * tag, and the finally block removes it on every path. The outcome passes through a
 * CompletableDeferred that gets the defferedRequest completion handler before execution. Each
 * branch completes it with a parsed HttpResult or null, and the function returns that result's
 * data.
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

internal suspend fun ArticleVM.getArticleWithSubWord(
    subjectId: Long,
    customerId: Long
): List<Article>? {
    val reqWrapper = http("article/list/subject")
        .params(
            "subject_id" to subjectId,
            "customer_id" to customerId
        )

    // Rebuilds the request with reqWrapper.tag() attached, which is the same key used for the
    // requestCache entry.
    val request = reqWrapper.buildGetRequest()
        .newBuilder().tag(reqWrapper.tag()).build()

    val call = OkWrapper.okHttpClient.newCall(request)
    OkWrapper.requestCache[reqWrapper.tag()] = call

    val deferred = CompletableDeferred<HttpResult<List<Article>?>?>()

    // Registered before execute() so the handler also runs when the catch block completes deferred.
    deferred.invokeOnCompletion(
        defferedRequest(
            deferred,
            reqWrapper,
            call
        )
    )

    try {
        // execute() is synchronous, so this suspend function holds its calling thread until the
        // response or an exception arrives.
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
            // Closing the unsuccessful response releases its resources, and the caller then
            // receives null.
            response.close()
            deferred.complete(null)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        deferred.complete(null)
    } finally {
        OkWrapper.requestCache.remove(reqWrapper.tag())
    }

    return deferred.await()?.data
}
