/*
 * Posts termId and customerId as JSON to the customer term-file list endpoint, runs the call
 * synchronously and returns the decoded file list. While the call runs it sits in
 * OkWrapper.requestCache under the wrapper's tag, and the finally block removes it on every exit
 * from the try. Failures reach the caller as an empty list rather than an exception.
 */
package com.garvefen.common.vm

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garvefen.common.androidktx.core.toJson
import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.bean.HttpResult
import com.garvefen.common.bean.ProjectBean
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CompletableDeferred

suspend fun getProjectDoctorTermFileListCustomer(termId: Long,customerId: Long): List<ProjectBean.ProjectTermFileBean> {
    val requestWrapper =http("project/doctor/term/file/list/customer")
    val param = mutableMapOf<String, Any>()
    param["termId"]=termId
    param["customerId"]=customerId
    val json=param.toJson()
    val finialRequest  = requestWrapper.buildPostRequest(
        requestWrapper.buildJsonBody(
            json
        )
    ).newBuilder().tag(requestWrapper.tag()).build()

    val call = OkWrapper.okHttpClient.newCall(finialRequest)
    OkWrapper.requestCache.put(requestWrapper.tag(), call)
    var deferred=CompletableDeferred<HttpResult<List<ProjectBean.ProjectTermFileBean>>?>()
    // cancel the HTTP call when the deferred gets cancelled
    deferred.invokeOnCompletion {
        if (deferred.isCancelled) {
            OkWrapper.requestCache.remove(requestWrapper.tag())
            call.cancel()
        }
    }
    try {
        // execute() blocks the current thread until OkHttp gets a response or fails, so the caller
        // decides which dispatcher this runs on.
        val response = call.execute()
        if (response.isSuccessful&&response.body!=null){
            if (HttpResult::class.java==String::class.java){
                deferred.complete(response.body!!.string() as HttpResult<List<ProjectBean.ProjectTermFileBean>>)
            }else if (HttpResult::class.java==File::class.java){
                val file=File(requestWrapper.savePath)
                if (!file.exists()){
                    file.createNewFile()
                }
                response.body!!.byteStream().copyTo(FileOutputStream(file))
                deferred.complete(file as HttpResult<List<ProjectBean.ProjectTermFileBean>>)
            }else{
                // The anonymous TypeToken keeps the full generic type, so Gson builds
                // ProjectTermFileBean items instead of generic maps; malformed JSON throws and
                // lands in the catch.
                val result=Gson().fromJson<HttpResult<List<ProjectBean.ProjectTermFileBean>>>(response.body!!.string(),object :TypeToken<HttpResult<List<ProjectBean.ProjectTermFileBean>>>(){}.type)
                deferred.complete(result)
            }
        }else{
            response.close()
            deferred.complete(null)
        }
    }catch (e:Exception){
        e.printStackTrace()
        deferred.complete(null)
    }finally {
        OkWrapper.requestCache.remove(requestWrapper.tag())
    }

    // A null result and a null data field both give an empty list, so an HTTP 500 and a genuinely
    // empty list look the same to the caller.
    return deferred.await()?.data?: mutableListOf()
}
