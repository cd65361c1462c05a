/*
 * Completion callback for the notice-push deferred. Only if that deferred was cancelled does it
 * remove the request's tag from OkWrapper.requestCache and cancel the OkHttp call.
 */
package com.garvefen.common.vm

import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.RequestWrapper
import kotlinx.coroutines.CompletableDeferred
import okhttp3.Call

class ProjectDoctorTermNoticePushCancelHandler(val deferred:CompletableDeferred<*>,val
reqWrapper:RequestWrapper,val call:Call) : (Throwable?) -> Unit {
    override fun invoke(p1: Throwable?) {
        if (deferred.isCancelled){
            OkWrapper.requestCache.remove(reqWrapper.tag())
            call.cancel()
        }
    }
}
