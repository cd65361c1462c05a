/*
 * Turns any Throwable into a ResponeThrowable that carries a Chinese message for the user and a
 * numeric code. handleException tests the exception's type in a fixed order, and the first match
 * wins. An HttpException gets text for its status code and HTTP_ERROR. A ServerException keeps its
 * own message and code. Parse, connect, SSL, timeout and unknown-host failures share a few fixed
 * messages. Anything else falls back to ERROR_DEFULT with UNKNOWN. Callers then call showError on
 * the result to show its message as a toast.
 */
package com.garvefen.common.http

import android.net.ParseException
import android.view.Gravity

import com.blankj.utilcode.util.ToastUtils

import com.bumptech.glide.load.HttpException
import com.google.gson.JsonParseException

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.net.ssl.SSLHandshakeException

import org.apache.http.conn.ConnectTimeoutException
import org.json.JSONException

/**
 * A singleton with no state; it holds only constants and the mapping function, so it can be called
 * from any thread.
 */
object ExceptionHandle {
    /**
     * 未知错误
     */
    const val ERROR_DEFULT = "抱歉，出错了..."

    /**
     * 解析错误
     */
    const val ERROR_JSON = "网络不稳定，请稍后重试"

    /**
     * 网络错误
     */
    const val ERROR_NO_NETWORK = "网络连接不可用，请检查手机网络信号"

    /**
     * 证书出错
     */
    const val ERROR_SSL = "数据验证失败！"

    /**
     * 连接超时
     */
    const val ERROR_TIMEOUT = "无法连接到服务器，请稍后重试"

    /**
     * Never returns null or throws for a matched type; e.g. a SocketTimeoutException gives
     * ERROR_TIMEOUT with code 1006, and an IllegalStateException reaches the final else and gives
     * code 1000.
     */
    fun handleException(e: Throwable): ResponeThrowable {
        val ex: ResponeThrowable
        if (e is HttpException) {
            // Only these eight status codes get their own text, e.g. 404 gives "404（未找到相应页面）"; any
            // other status such as 400 gives "网络错误", and all of them keep code 1003.
            val m = when(e.statusCode) {
                UNAUTHORIZED -> "401（未授权）"
                FORBIDDEN -> "403（禁止）"
                NOT_FOUND -> "404（未找到相应页面）"
                REQUEST_TIMEOUT -> "408（请求超时）"
                INTERNAL_SERVER_ERROR -> "500（服务器内部错误）"
                BAD_GATEWAY -> "502（错误网关）"
                SERVICE_UNAVAILABLE -> "503（服务不可用）"
                GATEWAY_TIMEOUT -> "504（网关超时）"
                else -> "网络错误"
            }
            ex = ResponeThrowable(m, e, ERROR.HTTP_ERROR)
        } else if (e is ServerException) {
            // The server's own code passes through unchanged instead of a code from ERROR, and the
            // exception's message must be non-null here.
            ex = ResponeThrowable(e.message!!, e, e.code)
        } else if (e is JsonParseException
            || e is JSONException
            || e is ParseException) {
            //均视为解析错误
            ex = ResponeThrowable(ERROR_JSON, e,
                ERROR.PARSE_ERROR
            )
        } else if (e is ConnectException) {
            // 均视为网络错误
            ex = ResponeThrowable(ERROR_NO_NETWORK, e,
                ERROR.NETWORD_ERROR
            )
        } else if (e is SSLHandshakeException) {
            // 证书出错
            ex = ResponeThrowable(ERROR_SSL, e,
                ERROR.SSL_ERROR
            )
        } else if (e is ConnectTimeoutException) {
            // 连接超时
            ex = ResponeThrowable(ERROR_TIMEOUT, e,
                ERROR.TIMEOUT_ERROR
            )
        } else if (e is SocketTimeoutException) {
            // 连接超时
            ex = ResponeThrowable(ERROR_TIMEOUT, e,
                ERROR.TIMEOUT_ERROR
            )
        } else if (e is UnknownHostException) {
            // 均视为网络错误
            ex = ResponeThrowable(ERROR_NO_NETWORK, e,
                ERROR.NETWORD_ERROR
            )
        } else {
            // The catch-all for every type not matched above, so the result always has a message
            // to show.
            ex = ResponeThrowable(ERROR_DEFULT, e,
                ERROR.UNKNOWN
            )
        }
        return ex
    }


    /**
     * These codes are local to the client and sit in the 1000s, apart from the codes that
     * ServerException passes through from the server.
     */
    object ERROR {
        /**
         * 网络问题
         */
        const val NETWORD_ERROR = 1002


        /**
         * 未知错误
         */
        const val UNKNOWN = 1000

        /**
         * 解析错误
         */
        const val PARSE_ERROR = 1001

        /**
         * 网络错误
         */
        const val HTTP_ERROR = 1003

        /**
         * 证书出错
         */
        const val SSL_ERROR = 1005

        /**
         * 连接超时
         */
        const val TIMEOUT_ERROR = 1006

    }

    /**
     * 约定异常
     */
    class ServerException(var code: Int, override var message: String?) :
        RuntimeException(message, Throwable(message))

    /**
     * 错误处理类
     */
    class ResponeThrowable(override var message: String, cause: Throwable?, var code: Int) : Exception(message, cause) {
        /**
         * Shows the message held at display time; since message is a var, changing it first
         * changes what the toast shows.
         */
        fun showError() {
            ToastUtils.make().setGravity(Gravity.CENTER, 0, 0).show(message)
        }
    }

    /**
     * 401	Unauthorized	未经授权的，
     * 用户没有权限（令牌、用户名、密码错误）	GET|POST|PUT|DELETE
     */
    private const val UNAUTHORIZED = 401

    /**
     * 403 Forbidden	403错误是HTTP请求的响应状态码，表示服务器理解请求但拒绝执行此操作
     */
    private const val FORBIDDEN = 403

    /**
     * 404	NOT FOUND	资源，服务未找到	GET|POST|PUT|DELETE
     */
    private const val NOT_FOUND = 404

    /**
     * 408	Request Timeout	请求超时
     */
    private const val REQUEST_TIMEOUT = 408

    /**
     * 500	INTERNAL SERVER ERROR	服务器发生错误，请检查服务器。	GET|POST|PUT|DELETE
     */
    private const val INTERNAL_SERVER_ERROR = 500

    /**
     * 502	Bad Gateway	网关错误
     */
    private const val BAD_GATEWAY = 502

    /**
     * 503 Service Unavailable	服务不可用,服务器暂时过载或维护
     */
    private const val SERVICE_UNAVAILABLE = 503

    /**
     * 504 Gateway Timeout	网关超时
     */
    private const val GATEWAY_TIMEOUT = 504

    /**
     * token失效
     */
    private const val TOKEN_INVALID = 98

    /**
     * token过期
     */
    private const val TOKEN_INVALID_TIME = 99

}
