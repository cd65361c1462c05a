/*
 * Loads the plan for one member's term: it posts customerId and termId as JSON, executes the call
 * synchronously and returns the parsed ProjectClassBean, or null. The call is held in
 * OkWrapper.requestCache under the wrapper's tag until the finally block removes it.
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

suspend fun getProjectDoctorTermGetPlan( customerId: Long,termId :Long): ProjectBean.ProjectClassBean?{
    val requestWrapper =http("project/doctor/term/getPlan")
    val param = mutableMapOf<String, Any>()
    param["customerId"]=customerId // member ID
    param["termId"]=termId         // term ID
    val json=param.toJson()
    val finialRequest  = requestWrapper.buildPostRequest(
        requestWrapper.buildJsonBody(
            json
        )
    ).newBuilder().tag(requestWrapper.tag()).build()

    val call = OkWrapper.okHttpClient.newCall(finialRequest)
    OkWrapper.requestCache.put(requestWrapper.tag(), call)
    // Every path through the try completes this before await runs, so await returns the stored
    // value without waiting.
    var deferred=CompletableDeferred<HttpResult<ProjectBean.ProjectClassBean>?>()
    // cancel the HTTP call when the deferred gets cancelled
    deferred.invokeOnCompletion {
        if (deferred.isCancelled) {
            OkWrapper.requestCache.remove(requestWrapper.tag())
            call.cancel()
        }
    }
    try {
        val response = call.execute()
        if (response.isSuccessful&&response.body!=null){
            if (HttpResult::class.java==String::class.java){
                deferred.complete(response.body!!.string() as HttpResult<ProjectBean.ProjectClassBean>)
            }else if (HttpResult::class.java==File::class.java){
                val file=File(requestWrapper.savePath)
                if (!file.exists()){
                    file.createNewFile()
                }
                response.body!!.byteStream().copyTo(FileOutputStream(file))
                deferred.complete(file as HttpResult<ProjectBean.ProjectClassBean>)
            }else{
                val result=Gson().fromJson<HttpResult<ProjectBean.ProjectClassBean>>(response.body!!.string(),object :TypeToken<HttpResult<ProjectBean.ProjectClassBean>>(){}.type)
                deferred.complete(result)
            }
        }else{
            response.close()
            deferred.complete(null)
        }
    }catch (e:Exception){
        // IO errors, a cancelled call or unparsable JSON are logged and mapped to null instead of
        // propagating.
        e.printStackTrace()
        deferred.complete(null)
    }finally {
        OkWrapper.requestCache.remove(requestWrapper.tag())
    }
    // Null on any failure or when the server's data field is null, so callers must handle a
    // missing plan.
    return  deferred.await()?.data
}
