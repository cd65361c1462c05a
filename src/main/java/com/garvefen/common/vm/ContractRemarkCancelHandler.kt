/*
 * Cancellation callback: when its deferred ends cancelled, it removes the request's entry from
 * OkWrapper.requestCache, keyed by the wrapper's tag, and then cancels the OkHttp call.
 */
package com.garvefen.common.vm

import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.RequestWrapper
import kotlinx.coroutines.CompletableDeferred
import okhttp3.Call

class ContractRemarkCancelHandler(
    private val deferred: CompletableDeferred<*>,
    private val wrapper: RequestWrapper,
    private val call: Call
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        if (deferred.isCancelled) {
            // 被取消时移除缓存并取消请求
            OkWrapper.requestCache.remove(wrapper.tag()).also {
                call.cancel()
            }
        }
    }
}
