/*
 * Loads one page of RecordsBean records for the paging list in PageListVM by posting the current
 * id and page as a JSON body. load starts a coroutine on GlobalScope and builds a tagged OkHttp
 * call. It keeps that call in OkWrapper.requestCache while the request runs and executes it
 * synchronously inside the coroutine. The result is parsed into an HttpResult, or is null on any
 * failure, and its inner data goes to processData. The endpoint depends on what AppVm.isDoctor()
 * reports when the coroutine runs.
 */
package com.garvefen.common.vm

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garvefen.common.androidktx.core.toJson
import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.http
import com.garvefen.common.bean.HttpResult
import com.garvefen.common.bean.ListWrapper
import com.garvefen.common.bean.RecordsBean
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ClassSignInHistoryVM: PageListVM<RecordsBean>() {

    /**
     * Sent as "id" in the body on every load, so it must be set before load is called.
     */
    var id:Long? = null

    override fun load() {
        GlobalScope.launch {
            // The role check runs on each load, so a change of role between pages switches the
            // endpoint mid-list.
            val reqWrapper = http(if (AppVm.isDoctor()) "project/doctor/zone/list" else "project/term/zone/list")
            // page comes from PageListVM and is read when the coroutine runs, not when load is
            // called.
            val json = mapOf(
                "id" to id,
                "page" to page,
            ).toJson()
            // The request is rebuilt with the wrapper's tag so it matches the key used in
            // requestCache.
            val request = reqWrapper.buildPostRequest(reqWrapper.buildJsonBody(json))
                .newBuilder().tag(reqWrapper.tag()).build()
            val call = OkWrapper.okHttpClient.newCall(request)
            OkWrapper.requestCache[reqWrapper.tag()] = call
            val deferred = CompletableDeferred<HttpResult<ListWrapper<RecordsBean>>?>()
            // cancelling the deferred also cancels the pending call
            deferred.invokeOnCompletion {
                if (deferred.isCancelled) {
                    OkWrapper.requestCache.remove(reqWrapper.tag())
                    call.cancel()
                }
            }
            try {
                // execute blocks the thread. With no dispatcher given, GlobalScope.launch runs
                // here on a Dispatchers.Default worker until the server answers.
                val response = call.execute()
                if (response.isSuccessful && response.body != null) {
                    if (HttpResult::class.java == String::class.java) {
                        deferred.complete(response.body!!.string() as HttpResult<ListWrapper<RecordsBean>>)
                    } else if (HttpResult::class.java == File::class.java) {
                        val file = File(reqWrapper.savePath)
                        if (!file.exists()) {
                            file.createNewFile()
                        }
                        response.body!!.byteStream().copyTo(FileOutputStream(file))
                        deferred.complete(file as HttpResult<ListWrapper<RecordsBean>>)
                    } else {
                        // The TypeToken subclass keeps the full generic type at runtime, which
                        // Gson needs to build RecordsBean items rather than plain maps.
                        val s = response.body!!.string()
                        deferred.complete(
                            Gson().fromJson<HttpResult<ListWrapper<RecordsBean>>>(
                                s,
                                object : TypeToken<HttpResult<ListWrapper<RecordsBean>>>() {}.type
                            )
                        )
                    }
                } else {
                    // Closing releases the connection for a non-2xx response whose body is never
                    // read.
                    response.close()
                    deferred.complete(null)
                }
            } catch (e: Exception) {
                // Network and parse errors are not rethrown, and the page simply resolves to null.
                e.printStackTrace()
                deferred.complete(null)
            } finally {
                // This runs on success, failure and exception alike, so the cache only holds calls
                // still in flight.
                OkWrapper.requestCache.remove(reqWrapper.tag())
            }
            // The deferred is already completed at this point, so await returns at once, and it
            // yields null for every failed path.
            val data = deferred.await()
            // data?.data passes null both when the request failed and when the parsed result has
            // no data.
            processData(data?.data)
        }
    }
}
