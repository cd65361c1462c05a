/*
 * Network constants: preference names and keys, the success code, and timeouts.
 */
package com.garvefen.common.network

object NetConstant{
    const val API_SP_NAME_NET = "net"
    const val API_SP_KEY_NET_COOKIE_SET = "cookie_set"
    const val API_SP_KEY_NET_HEADER_AUTH = "header_auth"

    /**
     * Both the converter and NetworkOnlyResource treat any other code as failure.
     */
    const val REQUEST_SUCCESS_CODE = 0 //请求成功

    const val API_CONNECT_TIME_OUT = 10 //连接超时

    const val API_READ_TIME_OUT = 10  //读取超时
    const val API_WRITE_TIME_OUT = 10  //写入超时
    const val API_IM_CONNECT_TIME_OUT = 10  //socket超时
}
