/*
 * Fetches the full list of channels from the server and returns it, or null if anything goes
 * wrong. A POST with no body is sent through the tagged, cached call and executed synchronously.
 * The reply is parsed into HttpResult<ArrayList<Channel>>. The outcome passes through a
 * CompletableDeferred, and the data list is then unwrapped.
 */
package com.garvefen.common.vm

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.bean.Channel
import com.garvefen.common.bean.HttpResult
import kotlinx.coroutines.CompletableDeferred
import java.io.File
import java.io.FileOutputStream

suspend fun ArticleVM.getAllChannel():ArrayList<Channel>? {
    // This stays null and is the return value whenever no result was obtained.
    var res:ArrayList<Channel>?=null
    val wrapper=http("channel/all")
    val request = wrapper.buildPostRequest(null,false).newBuilder().tag(wrapper.tag()).build()
    val okCall = OkWrapper.okHttpClient.newCall(request)
    OkWrapper.requestCache[wrapper.tag()] = okCall
    val deferred= CompletableDeferred<HttpResult<ArrayList<Channel>>?>().apply {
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
        if (response.isSuccessful&&response.body!=null){
            when(HttpResult::class){
                String::class->{
                    deferred.complete(response.body!!.string() as HttpResult<ArrayList<Channel>>)
                }
                File::class->{
                    File(wrapper.savePath).run {
                        if (!exists()){
                            createNewFile()
                        }
                        response.body!!.byteStream().copyTo(FileOutputStream(this))
                        deferred.complete(this as HttpResult<ArrayList<Channel>>)
                    }

                }
                else->{
                    // The TypeToken keeps ArrayList<Channel>, so Gson builds Channel objects
                    // rather than generic maps.
                    val result= Gson().fromJson<HttpResult<ArrayList<Channel>>>(response.body!!.string(),object: TypeToken<HttpResult<ArrayList<Channel>>>(){}.type)
                    deferred.complete(result)
                }
            }

        }else {
            // Closing frees the response's resources before null is reported.
            response.close()
            deferred.complete(null)
        }
    }catch (e:Exception){
        e.printStackTrace()
        // Network or JSON errors are logged and turned into a null list.
        deferred.complete(null)
    }finally {
        OkWrapper.requestCache.remove(wrapper.tag())
    }
    val result = deferred.await()

    // A parsed reply returns its data. Every failure path falls back to the null held in res.
    if (result!=null){
        return result.data
    }else{
        return res
    }

}
