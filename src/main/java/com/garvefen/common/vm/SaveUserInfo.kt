/*
 * Posts the customer info map as a JSON body and also as params. A failed reply stores its message
 * in AppVm.saveUserInfo.errMsg and yields null.
 */
package com.garvefen.common.vm

import com.google.gson.Gson
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.androidktx.okhttp.postJson
import com.garvefen.common.bean.HttpResult

suspend fun saveUserInfo(data: Map<String, Any?>): HttpResult<Any>? {
    val r = http("customer/save-customer-info")
        .params(data).postJson<HttpResult<Any>>(Gson().toJson(data)).await()
    // A null reply is returned as null without setting errMsg.
    if (r != null && !r.isSuccess()) {
        AppVm.saveUserInfo.errMsg = r.msg
        return null
    }
    return r
}
