/*
 * Completion handler for a request's deferred: when the deferred ends by cancellation, it drops
 * the request's tag from OkWrapper.requestCache and cancels the OkHttp call; normal completion
 * does nothing.
 */
package com.garvefen.common.vm

import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.RequestWrapper
import kotlinx.coroutines.CompletableDeferred
import okhttp3.Call

/**
 * 保证请求可取消且取消后直接将缓存删除
 */
class HomeImgCancelHandler(private val deferred: CompletableDeferred<*> , private val reqWrapper: RequestWrapper , private val call: Call) :(Throwable?) -> Unit{
    override fun invoke(cause: Throwable?) {
        if (deferred.isCancelled) {
            OkWrapper.requestCache.remove(reqWrapper.tag())
            call.cancel()
        }
    }
}
