/*
 * Fetches the appointment configuration with a blocking OkHttp POST and returns the data field of
 * the Gson-parsed HttpResult. It returns null on a failed status, a missing body or any exception.
 * While the call runs it sits in the shared request cache under the wrapper's tag, and the finally
 * block removes it on every path. A CustomeInfoCancelHandler on the local deferred cancels the
 * call and drops the cache entry if that deferred is cancelled.
 */
package com.garvefen.healthdoctor.vm

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.bean.HttpResult
import com.garvefen.healthdoctor.vm.AppointOrderVM.AppointConfig
import java.io.File
import okhttp3.Call

suspend fun fetchAppointConfig(): AppointConfig? {
    val reqWrapper = http("/config/info_v1_4")
    // The request carries the same tag that is used as its cache key.
    val request = reqWrapper.buildPostRequest().newBuilder().tag(reqWrapper.tag())
        .build()
    val call: Call = OkWrapper.getOkHttpClient().newCall(request)
    OkWrapper.getRequestCache().put(reqWrapper.tag(), call)
    val deferred = kotlinx.coroutines.CompletableDeferred<com.garvefen.common.bean.HttpResult<AppointConfig>?>()
    deferred.invokeOnCompletion(CustomeInfoCancelHandler(deferred, reqWrapper, call))
    try {
        val response = call.execute()
        if (response.isSuccessful && null != response.body) {
            //处理返回结果
            val resultType = HttpResult::class.java
            if (resultType == String::class.java) {
                deferred.complete(response.body!!.string() as com.garvefen.common.bean.HttpResult<AppointConfig>)
            } else if (resultType == File::class.java) {
                val saveFile = File(reqWrapper.savePath)
                if (!saveFile.exists()) {
                    saveFile.createNewFile()
                }
                response.body!!.byteStream().copyTo(saveFile.outputStream())
                deferred.complete(saveFile as com.garvefen.common.bean.HttpResult<AppointConfig>)
            } else {
                val gson = Gson()
                // The anonymous TypeToken subclass keeps the generic argument, so Gson builds an
                // AppointConfig rather than a map.
                deferred.complete(
                    gson.fromJson(
                        response.body!!.string(),
                        object : TypeToken<com.garvefen.common.bean.HttpResult<AppointConfig>>() {}.type
                    )
                )
            }
        } else {
            // The body is not read on this path, so closing it releases the connection.
            response.close()
            deferred.complete(null)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        deferred.complete(null)
    } finally {
        OkWrapper.getRequestCache().remove(reqWrapper.tag())
    }
    // The deferred is already complete here, so await returns at once.
    return deferred.await()?.data
}
