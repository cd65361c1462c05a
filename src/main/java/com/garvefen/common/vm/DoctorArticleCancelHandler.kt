/*
 * Provides a completion handler for a deferred ListWrapper<Article> result. When that deferred is
 * cancelled, it removes the request's requestCache entry and cancels the HTTP call.
 */
package com.garvefen.common.vm

import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.RequestWrapper
import com.garvefen.common.bean.Article
import com.garvefen.common.bean.HttpResult
import com.garvefen.common.bean.ListWrapper
import kotlinx.coroutines.CompletableDeferred
import okhttp3.Call

/**
 * Because it implements (Throwable?) -> Unit, it can be passed directly to invokeOnCompletion.
 */
class DoctorArticleCancelHandler(
    private val deferred: CompletableDeferred<HttpResult<ListWrapper<Article>>?>,
    private val reqWrapper: RequestWrapper,
    private val call: Call
) : (Throwable?) -> Unit {

    override fun invoke(t: Throwable?) {
        // Normal completion does nothing; only cancellation triggers cleanup.
        if (deferred.isCancelled) {
            //协程取消时取消接口请求
            OkWrapper.requestCache.remove(reqWrapper.tag())
            call.cancel()
        }
    }
}
