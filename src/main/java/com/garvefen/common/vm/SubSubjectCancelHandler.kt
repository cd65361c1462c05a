/*
 * Provides a completion handler for a deferred List<Subject> result. If the deferred is cancelled,
 * it drops the request's requestCache entry and cancels the HTTP call.
 */
package com.garvefen.common.vm

import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.RequestWrapper
import com.garvefen.common.bean.HttpResult
import com.garvefen.common.bean.Subject
import kotlinx.coroutines.CompletableDeferred
import okhttp3.Call

class SubSubjectCancelHandler(
    private val deferred: CompletableDeferred<HttpResult<List<Subject>>?>,
    private val reqWrapper: RequestWrapper,
    private val call: Call
) : (Throwable?) -> Unit {

    /**
     * Does nothing on normal completion; the throwable argument is ignored.
     */
    override fun invoke(t: Throwable?) {
        if (deferred.isCancelled) {
            //协程取消时取消接口请求
            OkWrapper.requestCache.remove(reqWrapper.tag())
            call.cancel()
        }
    }
}
