/*
 * Builds a log record of one app action with the current account, a local timestamp and the device
 * model. It then posts the record as JSON to the log endpoint and suspends until the reply
 * arrives.
 */
package com.garvefen.common.vm

import com.blankj.utilcode.util.TimeUtils
import com.garvefen.common.androidktx.core.toJson
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.androidktx.okhttp.postJson
import com.garvefen.common.bean.HttpResult

suspend fun logAdd(
    appAction: String,
    appSource: Int,
    versionName: String
) {
    val params = mapOf(
        "account_id" to (AppVm.user.value?.nowId ?: 0L),
        "action_time" to TimeUtils.date2String(java.util.Date(), "yyyy-MM-dd HH:mm:ss"),
        "app_action" to appAction,
        "app_source" to appSource,
        "app_version" to versionName,
        "device_model" to android.os.Build.MODEL
    )
    val result = http("log/add")
        .postJson<HttpResult<String>>(params.toJson()).await()
    val data = result?.data
}
