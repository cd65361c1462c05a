/*
 * Reports that an article was read by sending its id to the server as a GET query. The call is
 * tagged, kept in OkWrapper.requestCache while it runs, and executed synchronously. Its parsed
 * HttpResult, or null on any failure, goes into a CompletableDeferred that is awaited at the end.
 * Errors are printed and never thrown.
 */
package com.garvefen.common.vm

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.bean.HttpResult
import kotlinx.coroutines.CompletableDeferred
import java.io.File
import java.io.FileOutputStream

suspend fun ArticleVM.addRead(id:Long):Unit {
    val wrapper=http("article/add-read").params("id" to id)
    // newBuilder copies the built request so the wrapper's tag can be set, and that same tag keys
    // the cache entry.
    val request = wrapper.buildGetRequest().newBuilder().tag(wrapper.tag()).build()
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
        // A non-2xx status or a missing body counts as failure and yields null.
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
                    // The anonymous TypeToken keeps the generic type. With data typed Any, Gson
                    // fills it with maps, lists, strings, numbers or booleans.
                    val result= Gson().fromJson<HttpResult<Any>>(response.body!!.string(),object: TypeToken<HttpResult<Any>>(){}.type)
                    deferred.complete(result)
                }
            }

        }else {
            response.close()
            deferred.complete(null)
        }
    }catch (e:Exception){
        e.printStackTrace()
        deferred.complete(null)
    }finally {
        // This runs on every outcome, so the cache never keeps a finished call.
        OkWrapper.requestCache.remove(wrapper.tag())
    }
    val result = deferred.await()
    
    if (result!=null){
        result.data
    }

}
