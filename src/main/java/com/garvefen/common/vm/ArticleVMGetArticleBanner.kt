/*
 * Fetches the home-page banner list with one blocking GET to article/banner and returns the data
 * of the parsed HttpResult, or null on failure. The OkHttp call sits in OkWrapper.requestCache
 * under the request tag while it runs, and a CompletableDeferred carries the result. The finally
 * block removes the cache entry however the call ends.
 */
package com.garvefen.common.vm

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.bean.ArticleBanner
import com.garvefen.common.bean.HttpResult

import java.io.File

import kotlinx.coroutines.CompletableDeferred

/**
 *  地址：article/banner
 *  获取轮播条：/article/banner
 * 获得首页轮播数据
 */
internal suspend fun getArticleBanner():List<ArticleBanner>?{

    val requestWrapper= http("article/banner")
    val req = requestWrapper.buildGetRequest()
        .newBuilder()
        .tag(requestWrapper.tag())
        .build()
    val call = OkWrapper.okHttpClient.newCall(req)
    OkWrapper.requestCache[requestWrapper.tag()] = call
    val deferred = CompletableDeferred<HttpResult<List<ArticleBanner>>?>()
    // Only a cancelled deferred triggers this cleanup, which cancels the call and drops its cache
    // entry.
    deferred.invokeOnCompletion {
        if (deferred.isCancelled){
            OkWrapper.requestCache.remove(requestWrapper.tag())
            call.cancel()
        }
    }
    try {
        // execute() blocks the calling thread until the response arrives.
        val response = call.execute()
        if (response.isSuccessful && response.body != null) {
            when (HttpResult::class.java) {
                String::class.java -> {
                    deferred.complete(response.body!!.string() as HttpResult<List<ArticleBanner>>)
                }
                File::class.java -> {
                    val file = File(requestWrapper.savePath)
                    if (!file.exists())
                        file.createNewFile()
                    response.body!!.byteStream()
                        .copyTo(file.outputStream())
                    deferred.complete(file as HttpResult<List<ArticleBanner>>)
                }
                else -> {
                    // The anonymous TypeToken keeps the generic HttpResult type for Gson.
                    deferred.complete(
                        Gson().fromJson(
                            response.body!!.string(),
                            object :TypeToken<HttpResult<List<ArticleBanner>>>(){}.type
                        )
                    )
                }
            }
        }else {
            // A failed status or a missing body closes the response and yields null.
            response.close()
            deferred.complete(null)
        }
    }catch (e:Exception){
        e.printStackTrace()
        deferred.complete(null)
    }finally {
        OkWrapper.requestCache.remove(requestWrapper.tag())
    }
    // The deferred is already complete here, so await() returns at once.
    return deferred.await()?.data
}
