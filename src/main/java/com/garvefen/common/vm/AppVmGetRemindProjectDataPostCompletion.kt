/*
 * Completion handler for a CompletableDeferred: only if the deferred was cancelled does it remove
 * the tag's OkWrapper.requestCache entry and cancel the call; the Throwable argument is unused.
 */
package com.garvefen.common.vm

import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.RequestWrapper
import kotlinx.coroutines.CompletableDeferred
import okhttp3.Call

internal class AppVmGetRemindProjectDataPostCompletion(
    private val deferred: CompletableDeferred<*>,
    private val reqWrapper: RequestWrapper,
    private val call: Call
) : Function1<Throwable?, Unit> {
    override fun invoke(e: Throwable?) {
        if (deferred.isCancelled) {
            OkWrapper.requestCache.remove(reqWrapper.tag())
            call.cancel()
        }
    }
}
