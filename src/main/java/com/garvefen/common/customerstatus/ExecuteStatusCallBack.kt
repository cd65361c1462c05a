/*
 * Handed to each interceptor; postNextTask advances the dispatcher to the next.
 */
package com.garvefen.common.customerstatus

interface ExecuteStatusCallBack {
    fun postNextTask()
}
