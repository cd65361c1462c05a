/*
 * Posts a JSON object with order, customer, term, file name and file URL fields to
 * project/doctor/file/add and returns the ProjectClassBean from the reply's data field, or null.
 * The steps match the media upload. It builds the POST with the wrapper's tag, creates the call on
 * the shared client, stores it in OkWrapper.requestCache, executes it synchronously, then
 * completes a CompletableDeferred with the decoded result and awaits it. Cancellation cleanup
 * comes from an inline handler instead of UploadFileCancelHandler.
 */
package com.garvefen.common.vm

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garvefen.common.androidktx.core.toJson
import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.bean.HttpResult
import com.garvefen.common.bean.ProjectBean.ProjectClassBean
import java.io.File
import kotlinx.coroutines.CompletableDeferred

suspend fun uploadProjectDoctorFileAdd(
    orderId: Long,
    customerId: Long,
    termId: Long,
    fileName: String,
    fileUrl: String
): ProjectClassBean? {
    val wrapper = http("project/doctor/file/add")
    return wrapper
        .let { req ->
            req.buildPostRequest(
                mapOf<String, Any?>(
                    "orderId" to orderId,
                    "customerId" to customerId,
                    "termId" to termId,
                    "fileName" to fileName,
                    "fileUrl" to fileUrl,
                ).toJson().let { req.buildJsonBody(it) }
            ).newBuilder().tag(req.tag()).build()
        }
        .let { request ->
            OkWrapper.okHttpClient.newCall(request)
        }
        .let { call ->
            OkWrapper.requestCache[wrapper.tag()] = call
            // The deferred is nullable, so a failed request completes it with null instead of
            // throwing.
            CompletableDeferred<HttpResult<ProjectClassBean?>?>().also { completable ->

                completable.invokeOnCompletion {
                    // Cleanup runs here only on cancellation, and normal completion leaves it to
                    // the finally block.
                    if (completable.isCancelled) {
                        OkWrapper.requestCache.remove(wrapper.tag())
                        call.cancel()
                    }
                }

                try {
                    call.execute()
                        .let {
                            // A non-success status or a missing body takes the else branch and
                            // yields null.
                            if (it.isSuccessful && it.body != null) {
                                when (HttpResult::class.java) {
                                    String::class.java -> {
                                        it.body!!.string() as HttpResult<ProjectClassBean>
                                    }
                                    File::class.java -> {
                                        File(wrapper.savePath).also { file ->
                                            if (!file.exists()) {
                                                file.createNewFile()
                                            }
                                            it.body!!.byteStream()
                                                .copyTo(file.outputStream())
                                        }
                                    }
                                    else -> {
                                        // The anonymous TypeToken keeps
                                        // HttpResult<ProjectClassBean?> at runtime, so Gson builds
                                        // the nested bean rather than a generic map.
                                        it.body!!.string().let { str ->
                                            Gson().fromJson<HttpResult<ProjectClassBean?>?>(str,
                                                object :
                                                    TypeToken<HttpResult<ProjectClassBean?>?>() {}.type)
                                        }
                                    }
                                }
                            } else {
                                // Closes the unsuccessful response before yielding null.
                                it.close()
                                null
                            }
                        }.also { f ->
                            completable.complete(f as HttpResult<ProjectClassBean?>?)
                        }
                } catch (e: Exception) {
                    // Network errors and malformed JSON are printed and reported as null instead
                    // of being rethrown.
                    e.printStackTrace()
                    completable.complete(null)
                } finally {
                    // Removes the tag entry whether the request succeeded, failed or threw.
                    OkWrapper.requestCache.remove(wrapper.tag())
                }
            }.await()
        }?.data
}
