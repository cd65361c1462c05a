/*
 * Completion handler for a CompletableDeferred: when the deferred was cancelled, it drops the
 * request's tag from OkWrapper.requestCache and cancels the OkHttp call; normal completion does
 * nothing.
 */
package com.garvefen.healthdoctor.vm

import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.RequestWrapper
import kotlinx.coroutines.CompletableDeferred
import okhttp3.Call

class SummaryCompleteCancelHandler(private val deferred: CompletableDeferred<*>, private val reqWrapper: RequestWrapper, private val call: Call) : (Throwable?) -> Unit {

    override fun invoke(cause: Throwable?) {
        if (deferred.isCancelled) {
            OkWrapper.requestCache.remove(reqWrapper.tag())
            call.cancel()
        }
    }


}
