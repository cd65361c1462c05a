/*
 * Sends one file through the shared OkHttp client to the media/upload endpoint and returns the
 * data field of the decoded HttpResult, or null when the response fails or any exception is
 * thrown. While the request runs, the call is stored in OkWrapper.requestCache under the wrapper's
 * tag, and the finally block removes it. The call runs synchronously with execute, and its outcome
 * completes a CompletableDeferred that is then awaited. An UploadFileCancelHandler on that
 * deferred removes the cache entry and cancels the call if the deferred is cancelled.
 */
package com.garvefen.common.vm

import com.google.gson.Gson
import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.bean.HttpResult
import java.io.File
import kotlinx.coroutines.CompletableDeferred

/**
 * Returns null both when the request fails and when a successful reply carries no data.
 */
suspend fun mediaUploading(file: File): String?{
    val wrapper = http("media/upload")
            .params("file" to file)
    return wrapper
            .let { req ->
                req.buildPostRequest(
                    null,
                    false
                )
                    .newBuilder().tag(req.tag()).build()
            }
            .let { request ->
                OkWrapper.okHttpClient.newCall(request)
            }
            .let { call ->
                OkWrapper.requestCache[wrapper.tag()] = call
                // The deferred carries the result out of the try block, and it is already
                // completed when await runs.
                CompletableDeferred<HttpResult<String>?>().also { completable ->

                    completable.invokeOnCompletion(UploadFileCancelHandler(completable, wrapper, call))

                    // Exceptions from the network call, the file copy or JSON parsing are printed
                    // and turned into a null result.
                    try {
                        call.execute()
                            .use {
                                // A non-success status or a missing body yields null, and use
                                // closes the response on both branches.
                                if (it.isSuccessful && it.body != null) {
                                    when(HttpResult::class.java){
                                        String::class.java->{
                                            it.body!!.string() as HttpResult<String>
                                        }
                                        File::class.java->{
                                            File(wrapper.savePath).also { file ->
                                                if (!file.exists()){
                                                    file.createNewFile()
                                                }
                                                it.body!!.byteStream().copyTo(file.outputStream())
                                            }
                                        }
                                        else->{
                                            // Decodes the body with Gson using
                                            // UploadFileResultType, so the generic
                                            // HttpResult<String> type is kept at runtime.
                                            it.body!!.string().let { str ->
                                                Gson().fromJson<HttpResult<String>>(str, UploadFileResultType().type)
                                            }
                                        }
                                    }
                                }else {
                                    null
                                }
                            }.also { f ->
                                completable.complete(f as HttpResult<String>?)
                            }
                    }
                    catch (e: Exception) {
                        e.printStackTrace()
                        completable.complete(null)
                    }
                    finally {
                        // Runs after success and failure alike, so the tag entry does not outlive
                        // this request.
                        OkWrapper.requestCache.remove(wrapper.tag())
                    }
                }.await()
            }?.data
}
