/*
 * Adds an article to a customer's saved collection by posting both ids as a JSON body. The call is
 * tagged, cached while it runs and executed synchronously. Its parsed HttpResult, or null, is
 * passed through a CompletableDeferred. Nothing is returned, and failures are only printed.
 */
package com.garvefen.common.vm

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garvefen.common.androidktx.core.toJson
import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.bean.HttpResult
import kotlinx.coroutines.CompletableDeferred
import java.io.File
import java.io.FileOutputStream

suspend fun ArticleVM.addSave(customerId:Long,articleId:Long):Unit {
    val wrapper=http("article/collect/add")
    // Both ids are serialized into one JSON object under snake_case keys.
    val json= mapOf(
        "customer_id" to customerId,
        "article_id" to articleId
    ).toJson()
    // The JSON string is wrapped as the request body before the tag is attached.
    val request = wrapper.buildPostRequest(wrapper.buildJsonBody(json)).newBuilder().tag(wrapper.tag()).build()
    val okCall = OkWrapper.okHttpClient.newCall(request)
    OkWrapper.requestCache[wrapper.tag()] = okCall
    val deferred= CompletableDeferred<HttpResult<Any>?>().apply {
        // drop the pending call when the deferred is cancelled
        invokeOnCompletion {
            if (isCancelled){
                OkWrapper.requestCache.remove(wrapper.tag())
                okCall.cancel()
            }
        }
    }
    try {
        val response = okCall.execute()
        // Only a 2xx response with a body is parsed. Anything else is closed and yields null.
        if (response.isSuccessful&&response.body!=null){
            when(HttpResult::class){
                String::class->{
                    deferred.complete(response.body!!.string() as HttpResult<Any>)
                }
                File::class->{
                    File(wrapper.savePath).run {
                        if (!exists()){
                            createNewFile()
                        }
                        response.body!!.byteStream().copyTo(FileOutputStream(this))
                        deferred.complete(this as HttpResult<Any>)
                    }

                }
                else->{
                    val result= Gson().fromJson<HttpResult<Any>>(response.body!!.string(),object: TypeToken<HttpResult<Any>>(){}.type)
                    deferred.complete(result)
                }
            }

        }else {
            // Closing the unread response releases its connection back to OkHttp.
            response.close()
            deferred.complete(null)
        }
    }catch (e:Exception){
        // This covers network errors from execute as well as malformed JSON.
        e.printStackTrace()
        deferred.complete(null)
    }finally {
        OkWrapper.requestCache.remove(wrapper.tag())
    }
    val result = deferred.await()
    
    if (result!=null){
        result.data
    }

}
