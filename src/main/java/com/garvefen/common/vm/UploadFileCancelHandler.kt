/*
 * Acts as the completion handler for an upload deferred. Only when the deferred ended by
 * cancellation does it remove the request's tag from OkWrapper.requestCache and cancel the OkHttp
 * call, and a normal completion is ignored.
 */
package com.garvefen.common.vm

import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.RequestWrapper
import kotlinx.coroutines.CompletableDeferred
import okhttp3.Call

class UploadFileCancelHandler(
    private val deferred: CompletableDeferred<*>,
    private val reqWrapper: RequestWrapper,
    private val call: Call) : (Throwable?) -> Unit {
    override fun invoke(throwable: Throwable?) {
        if (deferred.isCancelled){
            OkWrapper.requestCache.remove(reqWrapper.tag())
            call.cancel()
        }
    }
}
