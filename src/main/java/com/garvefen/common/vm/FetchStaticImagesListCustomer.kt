/*
 * Fetches the customer home image list with a POST and returns it as ArrayList<HomeImg>. It
 * returns null when the request throws, the status is not successful, the body is missing or the
 * reply has no data. While the call runs it sits in OkWrapper.requestCache under the request tag.
 * An inline completion handler removes that entry and cancels the call if the deferred is
 * cancelled.
 */
package com.garvefen.common.vm

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.bean.HomeImg
import com.garvefen.common.bean.HttpResult
import kotlinx.coroutines.CompletableDeferred
import java.io.File
import java.io.FileOutputStream

/**
 * APP首页数据
 */
suspend fun fetchStaticImagesListCustomer(): ArrayList<HomeImg>? {
    val reqWrapper = http("static/images/list/customer")
    val req =
        reqWrapper.buildPostRequest()
            .newBuilder()
            .tag(
                reqWrapper.tag()
            ).build()
    val call = OkWrapper.okHttpClient.newCall(req)
    OkWrapper.requestCache[reqWrapper.tag()] = call
    val deferred = CompletableDeferred<HttpResult<*>?>().apply {
        invokeOnCompletion {
            if (isCancelled) {
                OkWrapper.requestCache.remove(reqWrapper.tag())
                call.cancel()
            }
        }
    }

    try {
        // This is OkHttp's blocking call, so the coroutine's thread waits here for the response.
        val resp = call.execute()
        if (resp.isSuccessful && null != resp.body) {
            if (HttpResult::class.java == String::class.java) {
                deferred.complete(
                    resp.body!!.string() as HttpResult<*>?
                )
            } else if (HttpResult::class.java == File::class.java) {
                val out = File(reqWrapper.savePath)
                if (!out.exists()) {
                    out.createNewFile()
                }

                resp.body!!.byteStream().copyTo(FileOutputStream(out))

                deferred.complete(
                    out as HttpResult<*>?
                )
            } else {
                // An anonymous TypeToken subclass keeps the full generic type, so Gson builds
                // HomeImg items rather than generic maps.
                deferred.complete(
                    Gson().fromJson(
                        resp.body!!.string(),
                        object : TypeToken<HttpResult<ArrayList<HomeImg>>>() {}.type
                    )
                )
            }
        } else {
            // Closes the response, which closes its body, before reporting null.
            resp.close()
            deferred.complete(null)
        }

    } catch (e: Exception) {
        e.printStackTrace()
        deferred.complete(null)
    } finally {
        OkWrapper.requestCache.remove(reqWrapper.tag())
    }
    return ((deferred.await()?.data) as ArrayList<HomeImg>?)
}
