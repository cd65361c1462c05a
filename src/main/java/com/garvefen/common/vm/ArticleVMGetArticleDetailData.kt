/*
 * Loads one article's details with a blocking GET to article/detail, passing id and customer_id as
 * parameters, and returns the parsed HttpResult's data or null. While the call runs it is stored
 * in OkWrapper.requestCache under the request's tag. The finally block always removes that entry,
 * and cancelling the deferred also cancels the call.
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

/**
 * 获取详情
 */
internal suspend fun getArticleDetailData(id: Long,customer_id: Long): Article? {
    val requestWrapper= http("article/detail")
        .params("id" to id,"customer_id" to customer_id)
    val req = requestWrapper.buildGetRequest()
        .newBuilder()
        .tag(requestWrapper.tag())
        .build()
    val call = OkWrapper.okHttpClient.newCall(req)
    OkWrapper.requestCache[requestWrapper.tag()] = call
    val deferred = CompletableDeferred<HttpResult<Article>?>()
    // Normal completion does nothing here, while cancellation cancels the OkHttp call and removes
    // the cache entry early.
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
                    deferred.complete(response.body!!.string() as HttpResult<Article>)
                }
                File::class.java -> {
                    val file = File(requestWrapper.savePath)
                    if (!file.exists())
                        file.createNewFile()
                    response.body!!.byteStream()
                        .copyTo(file.outputStream())
                    deferred.complete(file as HttpResult<Article>)
                }
                else -> {
                    // Parses the whole body string with Gson into HttpResult<Article>, and
                    // string() reads everything into memory.
                    deferred.complete(
                        Gson().fromJson(
                            response.body!!.string(),
                            object :TypeToken<HttpResult<Article>>(){}.type
                        )
                    )
                }
            }
        }else {
            response.close()
            deferred.complete(null)
        }
    }catch (e:Exception){
        // Network and parsing exceptions are printed, not rethrown, and become a null result.
        e.printStackTrace()
        deferred.complete(null)
    }finally {
        OkWrapper.requestCache.remove(requestWrapper.tag())
    }
    // A null result and a null data field both return null.
    return deferred.await()?.data
}
