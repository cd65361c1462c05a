/*
 * Fetches the current profile from the doctor or customer endpoint and parses it. The result is
 * published to AppVm.user, and a non-null user is also saved.
 */
package com.garvefen.common.vm

import com.garvefen.common.androidktx.core.toBean2
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.androidktx.okhttp.post
import com.garvefen.common.bean.HttpResult
import com.garvefen.common.bean.User

suspend fun updateUser(): User? {
    var user: User? = null
    val json = http(if (AppVm.isDoctor()) "doctor/self" else "customer/self")
        .post<String>().await()
    if (json != null) {
        val r = json.toBean2<HttpResult<User>>()
        if (null != r) {
            user = r.data
        }
    }
    // Runs even when user is null, such as after a failed request or parse.
    AppVm.user.postValueAndSuccess(user)
    if (user != null) {
        AppVm.saveUser(user)
    }
    return user
}
