/*
 * Fetches an IM token for the current user and, when a non-empty one comes back, stores it and
 * opens the RongIMClient connection with it. AppVm.isDoctor() picks the endpoint, and the user's
 * nowId is sent as the id parameter. While the call runs it is kept in OkWrapper.requestCache
 * under the request tag, and the deferred's completion handler cancels the call on cancellation.
 * Every failure becomes a null result.
 */
package com.garvefen.common.vm

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.bean.HttpResult
import com.garvefen.common.data.SpHelper
import com.garvefen.common.im.ImConnectListener
import io.rong.imlib.RongIMClient
import kotlinx.coroutines.CompletableDeferred
import java.io.File
import java.io.FileOutputStream

suspend fun fetchToken(): String? {
    val reqWrapper = http(if (AppVm.isDoctor()) "doctor/token/get" else "customer/token/get")
        .params(mapOf("id" to (AppVm.user.value?.nowId ?: 0L)))
    val req =
        reqWrapper.buildPostRequest()
            .newBuilder()
            .tag(
                reqWrapper.tag()
            ).build()
    val call = OkWrapper.okHttpClient.newCall(req)
    OkWrapper.requestCache[reqWrapper.tag()] = call
    val deferredAccesstoke = CompletableDeferred<HttpResult<*>?>().apply {
        invokeOnCompletion {
            if (isCancelled) {
                OkWrapper.requestCache.remove(reqWrapper.tag())
                call.cancel()
            }
        }
    }

    try {
        val resp = call.execute()
        if (resp.isSuccessful && null != resp.body) {
            if (HttpResult::class.java == String::class.java) {
                deferredAccesstoke.complete(
                    resp.body!!.string() as HttpResult<*>?
                )
            } else if (HttpResult::class.java == File::class.java) {
                val out = File(reqWrapper.savePath)
                if (!out.exists()) {
                    out.createNewFile()
                }

                resp.body!!.byteStream().copyTo(FileOutputStream(out))

                deferredAccesstoke.complete(
                    out as HttpResult<*>?
                )
            } else {
                // The reply is parsed as HttpResult<String>, whose data field holds the token
                // itself.
                deferredAccesstoke.complete(
                    Gson().fromJson(
                        resp.body!!.string(),
                        object : TypeToken<HttpResult<String>>() {}.type
                    )
                )
            }
        } else {
            resp.close()
            deferredAccesstoke.complete(null)
        }

    } catch (e: Exception) {
        e.printStackTrace()
        deferredAccesstoke.complete(null)
    } finally {
        OkWrapper.requestCache.remove(reqWrapper.tag())
    }
    val token = deferredAccesstoke.await()?.data as String?
    if (!token.isNullOrEmpty()) {
        SpHelper.saveImToken(token)
        RongIMClient.connect(token, ImConnectListener())
    }
    return token
}
