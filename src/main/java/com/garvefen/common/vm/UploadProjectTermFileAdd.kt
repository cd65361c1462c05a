/*
 * Posts a JSON object to project/term/file/add that links a file name and URL to an order and
 * term, and returns the Int from the reply's data field, or null. The customerId is not a
 * parameter. It is read from AppVm.user when the request is built and is null when no user is
 * loaded. Execution mirrors the other upload helpers: the call is cached under the wrapper's tag
 * and run synchronously, and its decoded HttpResult<Int> completes a CompletableDeferred that is
 * awaited.
 */
package com.garvefen.common.vm

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garvefen.common.androidktx.core.toJson
import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.bean.HttpResult
import java.io.File
import kotlinx.coroutines.CompletableDeferred

suspend fun uploadProjectTermFileAdd(orderId: Long, termId: Long, fileName: String, fileUrl: String): Int?{
    val wrapper = http("project/term/file/add")
    return wrapper
            .let { req -> req.buildPostRequest(mapOf<String, Any?>(
                "orderId" to orderId,
                "customerId" to AppVm.user.value?.customer_id,
                "termId" to termId,
                "fileName" to fileName,
                "fileUrl" to fileUrl,
            ).toJson().let { req.buildJsonBody(it) }).newBuilder().tag(req.tag()).build() }
            .let { request -> OkWrapper.okHttpClient.newCall(request) }
            .let { call ->
                OkWrapper.requestCache[wrapper.tag()] = call
                // A failed request completes this deferred with null, so the caller gets null and
                // never sees an exception.
                CompletableDeferred<HttpResult<Int>?>().also { completable ->

                    completable.invokeOnCompletion {
                        // Only a cancelled deferred removes the cache entry and cancels the call.
                        if (completable.isCancelled){
                            OkWrapper.requestCache.remove(wrapper.tag())
                            call.cancel()
                        }
                    }

                    // A network error, I/O failure or malformed JSON is printed and reported as
                    // null.
                    try {
                        call.execute()
                                .use {
                                    // use closes the response on both branches, and a failure
                                    // status or missing body yields null.
                                    if (it.isSuccessful && it.body != null) {
                                        when (HttpResult::class.java) {
                                            String::class.java -> {
                                                it.body!!.string() as HttpResult<Int>
                                            }
                                            File::class.java -> {
                                                File(wrapper.savePath).also { file ->
                                                    if (!file.exists()) {
                                                        file.createNewFile()
                                                    }
                                                    it.body!!.byteStream().copyTo(file.outputStream())
                                                }
                                            }
                                            else -> {
                                                // Gson decodes through an anonymous TypeToken, so
                                                // the Int type argument of HttpResult is kept.
                                                it.body!!.string().let { str ->
                                                    Gson().fromJson<HttpResult<Int>?>(str, object : TypeToken<HttpResult<Int>?>() {}.type)
                                                }
                                            }
                                        }
                                    } else {
                                        null
                                    }
                                }.also { f ->
                                    completable.complete(f as HttpResult<Int>?)
                                }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        completable.complete(null)
                    } finally {
                        // Clears the cache entry on every exit path of the try block.
                        OkWrapper.requestCache.remove(wrapper.tag())
                    }
                }.await()
            }?.data
}
