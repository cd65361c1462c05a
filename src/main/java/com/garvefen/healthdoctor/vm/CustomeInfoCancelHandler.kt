/*
 * Completion callback for a deferred: on cancellation it removes the request's cache entry under
 * its tag and cancels the OkHttp call.
 */
package com.garvefen.healthdoctor.vm

import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.RequestWrapper
import kotlinx.coroutines.CompletableDeferred
import okhttp3.Call

class CustomeInfoCancelHandler(
    private val deferred: CompletableDeferred<*>,
    private val reqWrapper: RequestWrapper,
    private val call: Call
) : Function1<Throwable?, Unit> {
    override fun invoke(it: Throwable?) {
        // Normal completion, including completion with null, does nothing.
        if (deferred.isCancelled) {
            OkWrapper.getRequestCache().remove(reqWrapper.tag())
            call.cancel()
        }
    }
}
