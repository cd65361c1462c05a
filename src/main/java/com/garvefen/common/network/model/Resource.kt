package com.garvefen.common.network.model

import com.garvefen.common.http.ExceptionHandle
import com.garvefen.common.network.Status

/**
 * One state of a request of the repositories (NetworkOnlyResource): loading, success with its
 * data, or error with the server's code and message.
 */
data class Resource<T>(
    val status: Status,
    val data: T?,
    val message: String? = null,
    val errorCode: Int = 0
) {
    /**
     * The error (ERROR only) with the server's message and code; showError() shows the message.
     */
    val exception: ExceptionHandle.ResponeThrowable?
        get() = if (status == Status.ERROR) ExceptionHandle.ResponeThrowable(message ?: "", null, errorCode) else null

    companion object {
        fun <T> success(data: T?): Resource<T> = Resource(Status.SUCCESS, data)

        fun <T> error(code: Int, msg: String?, data: T?): Resource<T> = Resource(Status.ERROR, data, msg, code)

        fun <T> loading(data: T?): Resource<T> = Resource(Status.LOADING, data)
    }
}
