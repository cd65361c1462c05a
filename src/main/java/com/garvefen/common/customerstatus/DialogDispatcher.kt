/*
 * Runs queued dialog interceptors one at a time. Each interceptor gets a callback whose
 * postNextTask advances executeIndex and starts the next one. After the last one, the queue is
 * cleared and the index is reset.
 */
package com.garvefen.common.customerstatus

import com.garvefen.common.customerstatus.control.CustomerStatusDialogControl

object DialogDispatcher {
    var mutableListInterceptor: MutableList<DialogInterceptor> = mutableListOf()

    var executeIndex = 0

    fun addInterceptor(dialogInterceptor: DialogInterceptor) {
        if (dialogInterceptor is CustomerStatusDialogControl && mutableListInterceptor.contains(dialogInterceptor)) {
            return
        }
        mutableListInterceptor.add(dialogInterceptor)
        // Only an add into an empty queue starts the chain; later adds wait behind the running
        // interceptor.
        if (mutableListInterceptor.size == 1) {
            executeNextInterceptor()
        }
    }

     fun executeNextInterceptor() {
        if (executeIndex == mutableListInterceptor.size) {
            cleanInterceptor()
        } else {
            mutableListInterceptor[executeIndex].intercept(object : ExecuteStatusCallBack {
                override fun postNextTask() {
                    executeIndex++
                    executeNextInterceptor()
                }
            })
        }
    }

    private fun cleanInterceptor() {
        mutableListInterceptor.clear()
        executeIndex = 0
    }
}
