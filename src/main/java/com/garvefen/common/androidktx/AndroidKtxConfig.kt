/*
 * Holds the process-wide settings the utility functions read: the Context used by sp(), the debug
 * flag checked by loge, and the default SharedPreferences file name.
 */
package com.garvefen.common.androidktx

import android.content.Context

/**
 * 工具库的全局配置，Application启动时调用init
 */
object AndroidKtxConfig {

    lateinit var context: Context

    /**
     * 为true时打印日志（loge、HttpLogInterceptor）
     */
    var isDebug = true

    /**
     * sp()默认的SharedPreferences文件名
     */
    var sharedPrefName = "androidktx_sp"

    fun init(context: Context, isDebug: Boolean = true) {
        // Keeps the application context when there is one, so no Activity is held. context must be
        // set before sp() is used, or reading it throws.
        this.context = context.applicationContext ?: context
        this.isDebug = isDebug
    }
}
