/*
 * Supplies a callback for a CompletableDeferred's invokeOnCompletion that links the deferred to an
 * OkHttp call and to that call's OkWrapper.requestCache entry, keyed by the wrapper's tag.
 */
package com.garvefen.common.vm

import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.RequestWrapper
import com.garvefen.common.bean.HttpResult
import kotlinx.coroutines.CompletableDeferred
import okhttp3.Call

// Drops the cached call and cancels it when the deferred gets cancelled.
class MediaUploadingCancelHandler(
    private val deferred: CompletableDeferred<HttpResult<String>?>,
    private val reqWrapper: RequestWrapper,
    private val call: Call
) : (Throwable?) -> Unit {
    override fun invoke(p1: Throwable?) {
        // Completing normally with a value, including null, leaves both the entry and the call
        // untouched.
        if (deferred.isCancelled) {
            OkWrapper.requestCache.remove(reqWrapper.tag())
            call.cancel()
        }
    }
}
