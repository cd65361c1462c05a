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

/**
 * Same flow as getArticleWithSubWord, but keyed by channelId.
 */
internal suspend fun ArticleVM.getChannelArticle(
    channelId: Long,
    customerId: Long
): List<Article>? {
    val cb = http("article/list/channel")
        .params(
            "channel_id" to channelId,
            "customer_id" to customerId
        )

    val request = cb.buildGetRequest()
        .newBuilder().tag(cb.tag()).build()

    val call = OkWrapper.okHttpClient.newCall(request)
    // The call stays reachable by tag only until the finally block removes it, whether it
    // succeeded or threw.
    OkWrapper.requestCache[cb.tag()] = call

    val req = CompletableDeferred<HttpResult<List<Article>?>?>()

    // Attached before the call runs, so the handler sees every completion path, including null.
    req.invokeOnCompletion(
        defferedRequest(
            req,
            cb,
            call
        )
    )

    try {
        // Blocking OkHttp call. The coroutine's thread waits here.
        val response = call.execute()
        if (response.isSuccessful && response.body != null) {
            if (HttpResult::class.java == String::class.java) {
                req.complete(response.body!!.string() as HttpResult<List<Article>?>)
            } else if (HttpResult::class.java == File::class.java) {
                val file = File(cb.savePath)
                if (!file.exists()) {
                    file.createNewFile()
                }
                response.body!!.byteStream().copyTo(file.outputStream())
                req.complete(file as HttpResult<List<Article>?>)
            } else {
                // The TypeToken subclass preserves the generic element type for Gson.
                req.complete(
                    Gson().fromJson(
                        response.body!!.string(),
                        object : TypeToken<HttpResult<List<Article>>>() {}.type
                    )
                )
            }
        } else {
            response.close()
            req.complete(null)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        // Exceptions are printed and turned into a null result.
        req.complete(null)
    } finally {
        OkWrapper.requestCache.remove(cb.tag())
    }

    // Null when req holds null or data is absent.
    return req.await()?.data
}
