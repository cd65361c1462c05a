/*
 * Result callback; onFail prints the stack trace unless overridden.
 */
package com.garvefen.common.androidktx.okhttp

import java.io.IOException

/**
 * 请求结果的回调
 */
interface HttpCallback<T> {
    fun onSuccess(t: T)

    fun onFail(e: IOException) {
        e.printStackTrace()
    }
}
