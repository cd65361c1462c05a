/*
 * Wraps a response's code, message and typed payload; only code 0 counts as success.
 */
package com.garvefen.common.bean

import java.io.Serializable

data class HttpResult<T>(
    var code: Int,
    var msg: String,
    var data: T
) : Serializable {

    /*** 是否请求成功 */
    fun isSuccess(): Boolean = code == 0
}
