/*
 * Handles the completion of a deferred HTTP result that holds a list of project terms. If the
 * deferred was cancelled, it removes the call's entry from OkWrapper.requestCache and cancels the
 * OkHttp call. Its Function1<Throwable?, Unit> shape fits invokeOnCompletion.
 */
package com.garvefen.common.vm

import kotlinx.coroutines.CompletableDeferred
import okhttp3.Call

class ProjectDoctorTermAllPostDefault1 : Function1<Throwable?, Unit>  {

private val deferred:CompletableDeferred<com.garvefen.common.bean.HttpResult<List<com.garvefen.common.bean.ProjectBean.ProjectTermBean>>?>
private val reqWrapper:com.garvefen.common.androidktx.okhttp.RequestWrapper
private val call:Call

constructor(deferred:CompletableDeferred<com.garvefen.common.bean.HttpResult<List<com.garvefen.common.bean.ProjectBean.ProjectTermBean>>?>,
reqWrapper:com.garvefen.common.androidktx.okhttp.RequestWrapper,call:Call){
    this.deferred=deferred;
     this.reqWrapper=reqWrapper;
     this.call=call;
}
    /**
     * The cause argument is ignored, and only the deferred's own cancelled state decides what
     * happens.
     */
    override fun invoke(p1: Throwable?) {
     if (deferred.isCancelled) {
                com.garvefen.common.androidktx.okhttp.OkWrapper.requestCache?.remove(reqWrapper!!.tag())
                call.cancel()
            }
    }

}
