/*
 * A dispatcher step; the queue advances only when it calls postNextTask.
 */
package com.garvefen.common.customerstatus

interface DialogInterceptor {
    fun intercept(executeStatusCallBack: ExecuteStatusCallBack)
}
