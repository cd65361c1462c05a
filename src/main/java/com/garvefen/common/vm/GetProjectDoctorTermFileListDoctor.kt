/*
 * Fetches the doctor-side term file list for one term: it posts the term ID as JSON, executes the
 * OkHttp call on the current thread, and parses the body into an HttpResult wrapping a list of
 * ProjectTermFileBean. The call is registered in OkWrapper.requestCache by tag while it runs, and
 * every failure path completes the CompletableDeferred with null, so the function returns an empty
 * list.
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

suspend fun getProjectDoctorTermFileListDoctor(termId: Long): List<ProjectBean.ProjectTermFileBean> {
    val requestWrapper =http("project/doctor/term/file/list/doctor")
    val param = mutableMapOf<String, Any>()
    // This endpoint takes the term ID under the key id, not termId as
    // getProjectDoctorTermFileListCustomer does.
    param["id"]=termId
    val json=param.toJson()
    // The request is tagged with the same value used as the cache key, so both refer to this one
    // call.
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
                val result=Gson().fromJson<HttpResult<List<ProjectBean.ProjectTermFileBean>>>(response.body!!.string(),object :TypeToken<HttpResult<List<ProjectBean.ProjectTermFileBean>>>(){}.type)
                deferred.complete(result)
            }
        }else{
            // Closing here releases the unread body and its connection; the success branch reads
            // the body with string(), which closes it.
            response.close()
            deferred.complete(null)
        }
    }catch (e:Exception){
        e.printStackTrace()
        deferred.complete(null)
    }finally {
        OkWrapper.requestCache.remove(requestWrapper.tag())
    }

    return deferred.await()?.data?: mutableListOf()
}
