/*
 * Posts to the config/code/get endpoint, parses the JSON reply as HttpResult<ConfigCode>, and on
 * success publishes the code to AppVm.configCode and saves it in the config_group preferences.
 * While the OkHttp call runs, it is kept in OkWrapper.requestCache under the request tag, and the
 * finally block removes it. A completion handler on the deferred cancels the call if the deferred
 * is cancelled. Every failure returns null without changing the value already held.
 */
package com.garvefen.common.vm

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garvefen.common.androidktx.core.putObject
import com.garvefen.common.androidktx.core.sp
import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.bean.ConfigCode
import com.garvefen.common.bean.HttpResult
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import java.io.File
import java.io.FileOutputStream
import kotlin.io.copyTo

internal suspend fun CoroutineScope.fetchConfigCode(): ConfigCode? {
    val reqWrapper = http("config/code/get")
    // The request carries the wrapper's tag, so the Call can be found in OkWrapper.requestCache
    // under that same key.
    val request = reqWrapper.buildPostRequest().newBuilder().tag(reqWrapper.tag()).build()

    //创建一个Call
    val call = OkWrapper.okHttpClient.newCall(request)

    // 将Call对象和唯一标识符存储起来
    OkWrapper.requestCache[reqWrapper.tag()] = call

    val deferred = CompletableDeferred<HttpResult<ConfigCode>?>()
    //invokeOnCompletion 是 CompletableDeferred 类提供的一个方法，用于注册一个回调函数，当 deferred 被完成时就会执行该回调。
    //cause 是一个 Throwable 类型的可选参数，表示 deferred 被异常取消时的异常信息。如果 deferred 以异常方式完成，那么 cause 就是导致异常的原因。如果 deferred 成功完成，那么 cause 将为 null。
    deferred.invokeOnCompletion handler@{cause ->
        if (deferred.isCancelled) {
            OkWrapper.requestCache.remove(reqWrapper.tag())
            call.cancel()
        }
    }
    try {
        // execute() blocks the calling thread until the reply arrives; it does not suspend.
        val response = call.execute()
        if (response.isSuccessful && response.body != null) {
            if (HttpResult::class.java == String::class.java) {
                var bodyStr = response.body!!.string()
                deferred.complete(bodyStr as HttpResult<ConfigCode>)
            } else if (HttpResult::class.java == File::class.java) {
                val file = File(reqWrapper.savePath)
                if (!file.exists()) {
                    file.createNewFile()
                }
                response.body!!.byteStream()
                    .copyTo(FileOutputStream(file))
                deferred.complete(file as HttpResult<ConfigCode>)
            } else {
                val json = response.body!!.string()
                // The anonymous TypeToken subclass keeps the generic argument, so Gson builds a
                // ConfigCode inside data; an empty body makes Gson return null.
                val data = Gson().fromJson<HttpResult<ConfigCode>>(json,
                object : TypeToken<HttpResult<ConfigCode>>() {}.type)
                deferred.complete(data)
            }
        }else{
            // Closing the body releases the connection when the status is not 2xx.
            response.body?.close()
            deferred.complete(null)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        deferred.complete(null)
    }finally {
        // 请求完成后，将缓存中的数据移除
        OkWrapper.requestCache.remove(reqWrapper.tag())
    }
    // Every path above has completed the deferred, so await() returns at once. A failure posts
    // and saves nothing, so the config code already held stays.
    val configCode = deferred.await()?.data ?: return null
    AppVm.configCode.postValueAndSuccess(configCode)
    // Saved after posting, under the key ConfigCode in the config_group store.
    sp("config_group").putObject("ConfigCode", configCode)
    return configCode
}
