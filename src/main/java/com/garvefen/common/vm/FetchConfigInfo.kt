/*
 * Fetches config info from config/info_v1_4 with a blocking OkHttp POST and parses the reply as
 * HttpResult<ConfigInfo> with Gson. While the call runs, it sits in OkWrapper.requestCache under
 * the request tag; the finally block removes it, and the deferred's completion handler cancels it
 * if the deferred is cancelled. On success the info is posted to AppVm.configInfo and its config
 * field to AppVm.config, and the whole object is saved in the config_group preferences. Any
 * failure returns null.
 */
package com.garvefen.common.vm

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garvefen.common.androidktx.core.putObject
import com.garvefen.common.androidktx.core.sp
import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.bean.ConfigInfo
import com.garvefen.common.bean.HttpResult
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import java.io.File
import java.io.FileOutputStream
import kotlin.io.copyTo

internal suspend fun CoroutineScope.fetchConfigInfo(): ConfigInfo? {
    val reqWrapper = http("config/info_v1_4")
    val request = reqWrapper.buildPostRequest().newBuilder().tag(reqWrapper.tag()).build()

    //创建一个Call
    val call = OkWrapper.okHttpClient.newCall(request)

    // 将Call对象和唯一标识符存储起来
    OkWrapper.requestCache[reqWrapper.tag()] = call

    val deferred = CompletableDeferred<HttpResult<ConfigInfo>?>()
    //invokeOnCompletion 是 CompletableDeferred 类提供的一个方法，用于注册一个回调函数，当 deferred 被完成时就会执行该回调。
    //cause 是一个 Throwable 类型的可选参数，表示 deferred 被异常取消时的异常信息。如果 deferred 以异常方式完成，那么 cause 就是导致异常的原因。如果 deferred 成功完成，那么 cause 将为 null。
    deferred.invokeOnCompletion handler@{ cause ->
        if (deferred.isCancelled) {
            OkWrapper.requestCache.remove(reqWrapper.tag())
            call.cancel()
        }
    }
    try {
        // Network and I/O errors here, and Gson parse errors below, are caught and turned into a
        // null result.
        val response = call.execute()
        if (response.isSuccessful && response.body != null) {
            if (HttpResult::class.java == String::class.java) {
                var bodyStr = response.body!!.string()
                deferred.complete(bodyStr as HttpResult<ConfigInfo>)
            } else if (HttpResult::class.java == File::class.java) {
                val file = File(reqWrapper.savePath)
                if (!file.exists()) {
                    file.createNewFile()
                }
                response.body!!.byteStream()
                    .copyTo(FileOutputStream(file))
                deferred.complete(file as HttpResult<ConfigInfo>)
            } else {
                val json = response.body!!.string()
                val data = Gson().fromJson<HttpResult<ConfigInfo>>(
                    json,
                    object : TypeToken<HttpResult<ConfigInfo>>() {}.type
                )
                deferred.complete(data)
            }
        } else {
            // For an unsuccessful status, this closes the whole response, which frees its
            // connection.
            response.close()
            deferred.complete(null)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        deferred.complete(null)
    } finally {
        // 请求完成后，将缓存中的数据移除
        OkWrapper.requestCache.remove(reqWrapper.tag())
    }
    // A failure posts and saves nothing, so the config info already held or stored stays.
    val configInfo = deferred.await()?.data ?: return null
    AppVm.configInfo.postValueAndSuccess(configInfo)
    // AppVm.config receives only the nested config, posted right after the full info.
    AppVm.config.postValueAndSuccess(configInfo.config)
    // Stored under the key configInfo, with a lowercase first letter, unlike ConfigCode in the
    // config code fetch.
    sp("config_group").putObject("configInfo", configInfo)
    return configInfo
}
