/*
 * Sends a customer remark for an order to project/doctor/customer/remarks as a JSON POST and
 * returns the ProjectClassBean from the HttpResult reply. Any failure yields null. The OkHttp call
 * is kept in OkWrapper.requestCache under the wrapper's tag while it runs. If the deferred is
 * cancelled, the cache entry is dropped and the call is cancelled. The finally block always
 * removes the entry.
 */
package com.garvefen.common.vm

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garvefen.common.androidktx.core.toJson
import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.bean.HttpResult
import com.garvefen.common.bean.ProjectBean
import kotlinx.coroutines.CompletableDeferred

/**
 * 项目-客户备注
 *
 * @param orderId Long 订单id
 * @param customerId Long 项目群客户id
 * @param remarks String 备注内容
 * @param showType Int
 */
suspend fun getProjectDoctorCustomerRemarks(
    orderId: Long,
    customerId: Long,
    remarks: String,
    showType: Int
): ProjectBean.ProjectClassBean? {
    val httpWrapper = "project/doctor/customer/remarks".http()
    // The body keys must match the server fields: showType goes out as show_type, while the others
    // keep their camel-case names.
    val json = mapOf(
        "orderId" to orderId,
        "customerId" to customerId,
        "remarks" to remarks,
        "show_type" to showType,
    ).toJson()
    // The request is rebuilt only to attach the wrapper's tag, which is the same key used for
    // requestCache.
    val request = httpWrapper
        .buildPostRequest(httpWrapper.buildJsonBody(json))
        .newBuilder()
        .tag(httpWrapper.tag())
        .build()
    val newCall = OkWrapper.okHttpClient.newCall(request)
    OkWrapper.requestCache[httpWrapper.tag()] = newCall
    // The deferred carries the parsed reply or null, and every branch below completes it exactly
    // once.
    val deferred = CompletableDeferred<HttpResult<ProjectBean.ProjectClassBean>?>()
    deferred.invokeOnCompletion {
        if (deferred.isCancelled) {
            OkWrapper.requestCache.remove(httpWrapper.tag())
            newCall.cancel()
        }
    }

    try {
        newCall.execute().use { response ->
            if (response.isSuccessful) {
                response.body?.let { body ->
                    val result = body.string()
                    // The anonymous TypeToken subclass keeps the full generic type, so Gson fills
                    // data as a ProjectClassBean rather than an untyped map.
                    deferred.complete(
                        Gson().fromJson<HttpResult<ProjectBean.ProjectClassBean>>(
                            result,
                            object :
                                TypeToken<HttpResult<ProjectBean.ProjectClassBean>>() {}.type
                        )
                    )
                } ?: deferred.complete(null)
            } else {
                // A non-2xx status gives null with no parsing, the same result as a network error.
                deferred.complete(null)
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
        deferred.complete(null)
    } finally {
        // The entry is removed whether the call succeeded, failed or threw, so no finished call
        // stays in the cache.
        OkWrapper.requestCache.remove(httpWrapper.tag())
    }
    return deferred.await()?.data
}
