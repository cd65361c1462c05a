/*
 * Completion callback that removes the request's tag from OkWrapper.requestCache and cancels the
 * matching OkHttp call, but only if its deferred was cancelled. Other completions are ignored.
 */
package com.garvefen.common.vm

import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.RequestWrapper
import kotlinx.coroutines.CompletableDeferred
import okhttp3.Call

class ProjectTeamListCancelHandler(val deferred:CompletableDeferred<*>,val
reqWrapper:RequestWrapper,val call:Call) : (Throwable?) -> Unit {
    override fun invoke(p1: Throwable?) {
        if (deferred.isCancelled){
            OkWrapper.requestCache.remove(reqWrapper.tag())
            call.cancel()
        }
    }
}
