/*
 * Cleans up a request whose deferred result was cancelled: it removes the call from
 * OkWrapper.requestCache by tag and cancels the OkHttp call.
 */
package com.garvefen.common.vm

import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.RequestWrapper
import kotlinx.coroutines.CompletableDeferred
import okhttp3.Call

class LogAddCancelHandler(
        private val deferred: CompletableDeferred<*>,
        private val reqWrapper: RequestWrapper,
        private val call: Call
):(Throwable?)->Unit{
    override fun invoke(it: Throwable?) {
        // Completion by a value leaves both untouched.
        if (deferred.isCancelled) {
            OkWrapper.requestCache.remove(reqWrapper.tag())
            call.cancel()
        }
    }

}
