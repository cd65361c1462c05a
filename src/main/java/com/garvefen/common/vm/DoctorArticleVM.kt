/*
 * Loads one page of Article items for a given doctor into PageListVM, sending page and doctor_id
 * as request parameters. load launches a GlobalScope coroutine that builds a tagged POST call and
 * keeps it in OkWrapper.requestCache while it runs. The coroutine executes the call synchronously
 * and parses the body with Gson into an HttpResult. Any non-success response or exception yields
 * null, and the inner data goes to processData.
 */
package com.garvefen.common.vm

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.bean.Article
import com.garvefen.common.bean.HttpResult
import com.garvefen.common.bean.ListWrapper
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class DoctorArticleVM : PageListVM<Article>() {
    /**
     * This is read when the coroutine builds its parameters. If it is still null, toString sends
     * the text "null" as doctor_id.
     */
    var doctorID: Long? = null
    override fun load() {
        GlobalScope.launch {
            val reqWrapper = http("article/list_doctor").params(
                "page" to page,
                "doctor_id" to doctorID.toString()
            )
            // The tag is copied onto the request so the stored call and the request share one key.
            val request = reqWrapper.buildPostRequest()
                .newBuilder().tag(reqWrapper.tag()).build()
            val call = OkWrapper.okHttpClient.newCall(request)
            OkWrapper.requestCache[reqWrapper.tag()] = call
            val deferred = CompletableDeferred<HttpResult<ListWrapper<Article>>?>()
            // cancelling the deferred also cancels the pending call
            deferred.invokeOnCompletion {
                if (deferred.isCancelled) {
                    OkWrapper.requestCache.remove(reqWrapper.tag())
                    call.cancel()
                }
            }
            try {
                // This blocks a Dispatchers.Default worker thread, which GlobalScope.launch uses
                // when no dispatcher is given.
                val response = call.execute()
                if (response.isSuccessful && response.body != null) {
                    if (HttpResult::class.java == String::class.java) {
                        deferred.complete(response.body!!.string() as HttpResult<ListWrapper<Article>>)
                    } else if (HttpResult::class.java == File::class.java) {
                        val file = File(reqWrapper.savePath)
                        if (!file.exists()) {
                            file.createNewFile()
                        }
                        response.body!!.byteStream().copyTo(FileOutputStream(file))
                        deferred.complete(file as HttpResult<ListWrapper<Article>>)
                    } else {
                        // string() reads and closes the body. The TypeToken keeps the Article
                        // element type that erasure would otherwise drop.
                        val s = response.body!!.string()
                        deferred.complete(
                            Gson().fromJson<HttpResult<ListWrapper<Article>>>(
                                s,
                                object : TypeToken<HttpResult<ListWrapper<Article>>>() {}.type
                            )
                        )
                    }
                } else {
                    // Only the body is closed here, which frees the connection when the payload is
                    // not read.
                    response.body?.close()
                    deferred.complete(null)
                }
            } catch (e: Exception) {
                // Errors end as a null result rather than propagating out of the coroutine.
                e.printStackTrace()
                deferred.complete(null)
            } finally {
                // The tag is removed whatever the outcome, so a finished call is not left in the
                // cache.
                OkWrapper.requestCache.remove(reqWrapper.tag())
            }
            val data = deferred.await()
            // processData gets null for every failure path as well as for a result without data.
            processData(data?.data)
        }
    }
}
