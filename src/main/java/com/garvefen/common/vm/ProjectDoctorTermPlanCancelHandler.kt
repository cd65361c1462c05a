package com.garvefen.common.vm

import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.androidktx.okhttp.RequestWrapper
import kotlinx.coroutines.CompletableDeferred
import okhttp3.Call

class ProjectDoctorTermPlanCancelHandler(val deferred:CompletableDeferred<*>,val
reqWrapper:RequestWrapper,val call:Call) : (Throwable?) -> Unit {
    /**
     * Called on normal completion as well; acts only when the deferred was cancelled.
     */
    override fun invoke(p1: Throwable?) {
        if (deferred.isCancelled){
            OkWrapper.requestCache.remove(reqWrapper.tag())
            call.cancel()
        }
    }
}
