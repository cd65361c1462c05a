/*
 * Acts as a completion handler for a CompletableDeferred: when the deferred ends cancelled, it
 * removes the request's cache entry by tag and cancels the OkHttp call.
 */
package com.garvefen.common.vm

import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.RequestWrapper
import kotlinx.coroutines.CompletableDeferred
import okhttp3.Call

/**
 * 项目详情请求的取消处理：deferred 被取消时移除缓存并取消请求
 */
class ProjectDetailCancelHandler(
    private val deferred: CompletableDeferred<*>,
    private val reqWrapper: RequestWrapper,
    private val call: Call
) : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        // The passed throwable is ignored; only the deferred's cancelled state decides.
        if (deferred.isCancelled) {
            OkWrapper.requestCache.remove(reqWrapper.tag())
            call.cancel()
        }
    }
}
