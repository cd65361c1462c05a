/*
 * Lists a doctor's appointments filtered by a status string, POSTing doctor_id and status and
 * returning the data list of the Gson-parsed HttpResult<ArrayList<Info>>. Any failure, whether a
 * non-success status, a missing body or a thrown exception, yields null rather than an error. The
 * call is kept in the request cache under the wrapper's tag only for the duration of the request.
 * The attached CustomeInfoCancelHandler cancels the call if the deferred is cancelled.
 */
package com.garvefen.healthdoctor.vm

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.bean.HttpResult
import com.garvefen.healthdoctor.vm.AppointOrderVM.Info
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import okhttp3.Call

suspend fun fetchAppointOrderTypeData(doctorId: Long, status: String): ArrayList<Info>? {
    val reqWrapper = http("appoint/list_doctor_type").params(
        "doctor_id" to doctorId,
        "status" to status
    )
    val request = reqWrapper.buildPostRequest().newBuilder().tag(reqWrapper.tag())
        .build()
    val call: Call = OkWrapper.getOkHttpClient().newCall(request)
    OkWrapper.getRequestCache().put(reqWrapper.tag(), call)
    val deferred =
        CompletableDeferred<com.garvefen.common.bean.HttpResult<ArrayList<Info>>?>()
    // The handler fires on every completion but acts only on cancellation.
    deferred.invokeOnCompletion(CustomeInfoCancelHandler(deferred, reqWrapper, call))
    try {
        val response = call.execute()
        if (response.isSuccessful && null != response.body) {
            //处理返回结果
            val resultType = HttpResult::class.java
            if (resultType == String::class.java) {
                deferred.complete(response.body!!.string() as com.garvefen.common.bean.HttpResult<ArrayList<Info>>)
            } else if (resultType == File::class.java) {
                val saveFile = File(reqWrapper.savePath)
                if (!saveFile.exists()) {
                    saveFile.createNewFile()
                }
                response.body!!.byteStream().copyTo(saveFile.outputStream())
                deferred.complete(saveFile as com.garvefen.common.bean.HttpResult<ArrayList<Info>>)
            } else {
                val gson = Gson()
                // The TypeToken subclass preserves ArrayList<Info>, so the list elements become
                // Info objects instead of maps.
                deferred.complete(
                    gson.fromJson(
                        response.body!!.string(),
                        object :
                            TypeToken<com.garvefen.common.bean.HttpResult<ArrayList<Info>>>() {}.type
                    )
                )
            }
        } else {
            response.close()
            deferred.complete(null)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        deferred.complete(null)
    } finally {
        // The finally block runs after success, failure and exceptions alike, so no path leaves
        // the finished call in the cache.
        OkWrapper.getRequestCache().remove(reqWrapper.tag())
    }
    return deferred.await()?.data
}
