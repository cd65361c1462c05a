/*
 * Loads the audio article list for one article id with a GET to "article/list/audio", passing
 * article_id through params, and returns the data of the parsed HttpResult or null. The OkHttp
 * call runs synchronously. It stays in OkWrapper.requestCache under the wrapper's tag until the
 * finally block removes it. Error statuses and missing bodies close the response and return null;
 * exceptions are printed and return null.
 */
package com.garvefen.common.vm

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.bean.Article
import com.garvefen.common.bean.HttpResult
import kotlinx.coroutines.CompletableDeferred
import java.io.File

suspend fun getArticleAudioData(articleId: Long): List<Article>? {
    val reqWrapper = "article/list/audio".http().params(
        "article_id" to articleId
    )

    val request = reqWrapper
        .buildGetRequest()
        .newBuilder()
        .tag(reqWrapper.tag())
        .build()

    val call = OkWrapper.okHttpClient.newCall(request)

    OkWrapper.requestCache[reqWrapper.tag()] = call

    val deferred = CompletableDeferred<HttpResult<List<Article>>?>()

    deferred.invokeOnCompletion {
        if (deferred.isCancelled) {
            OkWrapper.requestCache.remove(reqWrapper.tag())
            call.cancel()
        }
    }

    try {
        // execute blocks the current thread until the reply arrives; no suspension happens at this
        // point.
        val response = call.execute()
        if (response.isSuccessful && response.body != null) {
            if (HttpResult::class.java == String::class.java) {
                deferred.complete(response.body!!.string() as HttpResult<List<Article>>)
            } else if (HttpResult::class.java == File::class.java) {
                val file = File(reqWrapper.savePath)
                if (!file.exists()) {
                    file.createNewFile()
                }

                response.body!!.byteStream().copyTo(file.outputStream())
                deferred.complete(file as HttpResult<List<Article>>)
            } else {
                // The type token carries List<Article>, so each element is parsed as an Article.
                deferred.complete(
                    Gson().fromJson(response.body!!.string(), object : TypeToken<HttpResult<List<Article>>>() {}.type)
                )
            }
        } else {
            response.close()
            deferred.complete(null)
        }
    } catch (e: Exception) {
        // IO or JSON errors from execute or parsing are printed and mapped to null.
        e.printStackTrace()
        deferred.complete(null)
    } finally {
        OkWrapper.requestCache.remove(reqWrapper.tag())
    }

    return deferred.await()?.data
}
