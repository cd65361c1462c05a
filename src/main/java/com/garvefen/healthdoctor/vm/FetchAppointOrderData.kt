/*
 * Loads a doctor's appointment order data by POSTing doctor_id, parsing the JSON into
 * HttpResult<MData> and returning its data. It returns null when the status fails, the body is
 * missing or anything throws. It follows the same flow as the config fetch: the call is cached
 * under the wrapper's tag before executing, a CustomeInfoCancelHandler watches the deferred for
 * cancellation, and finally removes the cache entry.
 */
package com.garvefen.healthdoctor.vm

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.bean.HttpResult
import com.garvefen.healthdoctor.vm.AppointOrderVM.MData
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import okhttp3.Call

suspend fun fetchAppointOrderData(doctorId: Long): MData? {
    val reqWrapper = http("appoint/list_doctor").params("doctor_id" to doctorId)
    val request = reqWrapper.buildPostRequest().newBuilder().tag(reqWrapper.tag())
        .build()
    val call: Call = OkWrapper.getOkHttpClient().newCall(request)
    // The call is registered before execute so the running call can be found in the cache by its
    // tag.
    OkWrapper.getRequestCache().put(reqWrapper.tag(), call)
    val deferred =
        CompletableDeferred<com.garvefen.common.bean.HttpResult<MData>?>()
    deferred.invokeOnCompletion(CustomeInfoCancelHandler(deferred, reqWrapper, call))
    try {
        val response = call.execute()
        if (response.isSuccessful && null != response.body) {
            //处理返回结果
            val resultType = HttpResult::class.java
            if (resultType == String::class.java) {
                deferred.complete(response.body!!.string() as com.garvefen.common.bean.HttpResult<MData>)
            } else if (resultType == File::class.java) {
                val saveFile = File(reqWrapper.savePath)
                if (!saveFile.exists()) {
                    saveFile.createNewFile()
                }
                response.body!!.byteStream().copyTo(saveFile.outputStream())
                deferred.complete(saveFile as com.garvefen.common.bean.HttpResult<MData>)
            } else {
                val gson = Gson()
                deferred.complete(
                    gson.fromJson(
                        response.body!!.string(),
                        object :
                            TypeToken<com.garvefen.common.bean.HttpResult<MData>>() {}.type
                    )
                )
            }
        } else {
            response.close()
            deferred.complete(null)
        }
    } catch (e: Exception) {
        // Network errors, JSON syntax errors and other exceptions are logged and reduced to a null
        // result.
        e.printStackTrace()
        deferred.complete(null)
    } finally {
        OkWrapper.getRequestCache().remove(reqWrapper.tag())
    }
    // A null result and a null data field both give null to the caller.
    return deferred.await()?.data
}
