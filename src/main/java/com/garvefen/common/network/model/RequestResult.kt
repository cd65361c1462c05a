/*
 * Serializable envelope of code, message and payload; isSuccess compares code against the shared
 * success constant.
 */
package com.garvefen.common.network.model

import com.garvefen.common.network.NetConstant
import java.io.Serializable

data class RequestResult<T>(var code: Int, var msg: String, var data: T) : Serializable {
    val isSuccess: Boolean
        get() = this.code == NetConstant.REQUEST_SUCCESS_CODE
}
