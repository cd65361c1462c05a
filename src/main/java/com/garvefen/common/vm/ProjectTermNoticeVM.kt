/*
 * Loads one page of project term notices over HTTP and hands the page data to the inherited
 * processData. load runs on a background dispatcher, chooses an endpoint by AppVm.isDoctor() and
 * posts termId and page as JSON. It runs the call synchronously, keeping it in
 * OkWrapper.requestCache under its tag while in flight. Any failure hands null onward.
 */
package com.garvefen.common.vm

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garvefen.common.androidktx.core.toJson
import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.bean.HttpResult
import com.garvefen.common.bean.ListWrapper
import com.garvefen.common.bean.ProjectTermNotice
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers

class ProjectTermNoticeVM : PageListVM<ProjectTermNotice.DataBean>() {
    var termId: Long? = null

    override fun load() {
        viewModelScope.launch(Dispatchers.Default) {

            // Doctors use a separate list endpoint; both receive the same body.
            val reqWrapper = http(
                if (AppVm.isDoctor())
                    "project/doctor/term/notice/list"
                else
                    "project/term/notice"
            )
            val json = mapOf(
                "id" to termId,
                "page" to page
            ).toJson()
            // The request carries the same tag used as the cache key, so the cached call can be
            // matched to it.
            val request = reqWrapper.buildPostRequest(reqWrapper.buildJsonBody(json))
                .newBuilder()
                .tag(reqWrapper.tag())
                .build()
            val call = OkWrapper.okHttpClient.newCall(request)
            OkWrapper.requestCache[reqWrapper.tag()] = call
            // Every branch below completes the deferred before the await, so the await does not
            // wait on the network.
            val deferred = CompletableDeferred<HttpResult<ListWrapper<ProjectTermNotice.DataBean>>?>()
            // A cancelled request is dropped from the cache and its call aborted
            deferred.invokeOnCompletion {
                if (deferred.isCancelled) {
                    OkWrapper.requestCache.remove(reqWrapper.tag())
                    call.cancel()
                }
            }
            try {
                val response = call.execute()
                // A failed status or missing body closes the response and yields null, as does any
                // exception, parse errors included.
                if (response.isSuccessful && response.body != null) {
                    val body = response.body!!.string()
                    deferred.complete(
                        Gson().fromJson<HttpResult<ListWrapper<ProjectTermNotice.DataBean>>>(
                            body,
                            object : TypeToken<HttpResult<ListWrapper<ProjectTermNotice.DataBean>>>() {}.type
                        )
                    )
                } else {
                    response.close()
                    deferred.complete(null)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                deferred.complete(null)
            } finally {
                // Runs on every outcome, so no finished call stays cached.
                OkWrapper.requestCache.remove(reqWrapper.tag())
            }

            val listWrapper = deferred.await()?.data
            processData(listWrapper)
        }
    }
}
