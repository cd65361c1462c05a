/*
 * Searches articles by sending key as the word parameter in a blocking GET to article/search, and
 * returns the list from the parsed HttpResult or null. The request follows the same steps as the
 * other article calls: it registers the call in OkWrapper.requestCache by tag, executes it, and
 * completes a CompletableDeferred with the parsed result or null. It then removes the cache entry
 * in finally.
 */
package com.garvefen.common.vm

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.bean.Article
import com.garvefen.common.bean.HttpResult

import java.io.File

import kotlinx.coroutines.CompletableDeferred

internal suspend fun getArticleSearch(key:String): List<Article>? {
    val requestWrapper= http("article/search")
        .params("word" to key)
    val req = requestWrapper.buildGetRequest()
        .newBuilder()
        .tag(requestWrapper.tag())
        .build()
    val call = OkWrapper.okHttpClient.newCall(req)
    OkWrapper.requestCache[requestWrapper.tag()] = call
    val deferred = CompletableDeferred<HttpResult<List<Article>>?>()
    // Cancelling the deferred also cancels the underlying call.
    deferred.invokeOnCompletion {
        if (deferred.isCancelled){
            OkWrapper.requestCache.remove(requestWrapper.tag())
            call.cancel()
        }
    }
    try {
        val response = call.execute()
        if (response.isSuccessful && response.body != null) {
            when (HttpResult::class.java) {
                String::class.java -> {
                    deferred.complete(response.body!!.string() as HttpResult<List<Article>>)
                }
                File::class.java -> {
                    val file = File(requestWrapper.savePath)
                    if (!file.exists())
                        file.createNewFile()
                    response.body!!.byteStream()
                        .copyTo(file.outputStream())
                    deferred.complete(file as HttpResult<List<Article>>)
                }
                else -> {
                    // Gson maps the JSON body onto HttpResult<List<Article>> through the anonymous
                    // TypeToken.
                    deferred.complete(
                        Gson().fromJson(
                            response.body!!.string(),
                            object :TypeToken<HttpResult<List<Article>>>(){}.type
                        )
                    )
                }
            }
        }else {
            // A non-2xx status or a missing body gives null without reading the body.
            response.close()
            deferred.complete(null)
        }
    }catch (e:Exception){
        e.printStackTrace()
        deferred.complete(null)
    }finally {
        OkWrapper.requestCache.remove(requestWrapper.tag())
    }
    // await() returns immediately because every path above completes the deferred.
    return deferred.await()?.data
}
