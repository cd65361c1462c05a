/*
 * A (Throwable?) -> Unit handler for invokeOnCompletion: when the given deferred ends cancelled,
 * it removes the request's OkWrapper.requestCache entry by tag and cancels the OkHttp call, and
 * any other completion does nothing.
 */
package com.garvefen.common.vm

import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.RequestWrapper

import kotlinx.coroutines.CompletableDeferred

import okhttp3.Call

internal class ArticleWithSubWordCancelHandler(val deferred: CompletableDeferred<*>,val reqWrapper: RequestWrapper,
                                               val call: Call) : (Throwable?) -> Unit{
    override fun invoke(p1: Throwable?) {
        if (deferred.isCancelled){
            OkWrapper.requestCache.remove(reqWrapper.tag())
            call.cancel()
        }
    }
}
