/*
 * Queries customer center data for the current user from customer/center, using the same blocking
 * OkHttp flow as the config fetches. The call is tracked in OkWrapper.requestCache by tag,
 * cancelled if the deferred is cancelled, and removed from the cache in finally. Unlike those
 * fetches, it is not a CoroutineScope extension and neither posts nor stores the result; the
 * caller gets the parsed data or null.
 */
package com.garvefen.common.vm

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.bean.CustomerCenterData
import com.garvefen.common.bean.HttpResult
import kotlinx.coroutines.CompletableDeferred
import java.io.File
import java.io.FileOutputStream
import kotlin.io.copyTo

/**
 * 查询客服中心数据
 */
internal suspend fun fetchCustomerCenter(): CustomerCenterData? {
    // customer_id comes from AppVm.user's nowId; if no user is loaded, toString() on the null
    // gives the text "null".
    val reqWrapper = http("customer/center")
        .params("customer_id" to AppVm.user.value?.nowId.toString())
    val request = reqWrapper.buildPostRequest().newBuilder().tag(reqWrapper.tag()).build()

    //创建一个Call
    val call = OkWrapper.okHttpClient.newCall(request)

    // 将Call对象和唯一标识符存储起来
    OkWrapper.requestCache[reqWrapper.tag()] = call

    val deferred = CompletableDeferred<HttpResult<CustomerCenterData>?>()
    //invokeOnCompletion 是 CompletableDeferred 类提供的一个方法，用于注册一个回调函数，当 deferred 被完成时就会执行该回调。
    //cause 是一个 Throwable 类型的可选参数，表示 deferred 被异常取消时的异常信息。如果 deferred 以异常方式完成，那么 cause 就是导致异常的原因。如果 deferred 成功完成，那么 cause 将为 null。
    deferred.invokeOnCompletion handler@{ cause ->
        if (deferred.isCancelled) {
            OkWrapper.requestCache.remove(reqWrapper.tag())
            call.cancel()
        }
    }
    try {
        val response = call.execute()
        // A non-2xx status or a missing body completes with null instead of throwing.
        if (response.isSuccessful && response.body != null) {
            if (HttpResult::class.java == String::class.java) {
                var bodyStr = response.body!!.string()
                deferred.complete(bodyStr as HttpResult<CustomerCenterData>)
            } else if (HttpResult::class.java == File::class.java) {
                val file = File(reqWrapper.savePath)
                if (!file.exists()) {
                    file.createNewFile()
                }
                response.body!!.byteStream()
                    .copyTo(FileOutputStream(file))
                deferred.complete(file as HttpResult<CustomerCenterData>)
            } else {
                val json = response.body!!.string()
                val data = Gson().fromJson<HttpResult<CustomerCenterData>>(
                    json,
                    object : TypeToken<HttpResult<CustomerCenterData>>() {}.type
                )
                deferred.complete(data)
            }
        } else {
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
    // Null when the request failed, when the body parsed to null, or when the reply held no data.
    return deferred.await()?.data
}
