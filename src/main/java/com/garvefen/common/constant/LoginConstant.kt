/*
 * Holds shared, mutable login-redirect state in a process-wide singleton.
 */
package com.garvefen.common.constant

// 跳转登录页面的位置
object LoginConstant {
    var loginFrom = 0

    // 记录上次跳转登录页面的时间
    var loginActivityTime: Long = 0
}
