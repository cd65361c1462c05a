/*
 * Small main-thread, logging and once-a-day helpers; all main-thread work goes through one lazily
 * created Handler on the main Looper.
 */
package com.garvefen.common.androidktx.core

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.garvefen.common.androidktx.AndroidKtxConfig
import com.blankj.utilcode.util.TimeUtils

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

/**
 * delay毫秒后在主线程执行
 */
fun postDelay(delay: Long, action: () -> Unit) {
    mainHandler.postDelayed(action, delay)
}

/**
 * 在主线程执行；已在主线程时立即执行
 */
fun Any.runOnUIThread(action: () -> Unit) {
    // On the main thread the action runs synchronously before this returns; on other threads it is
    // queued. The receiver is not used.
    if (Looper.myLooper() == Looper.getMainLooper()) action() else mainHandler.post(action)
}

/**
 * 调试模式下打印错误级别日志
 */
fun loge(msg: String?, tag: String = "androidktx") {
    if (AndroidKtxConfig.isDebug) Log.e(tag, msg ?: "null")
}

/**
 * 同一个key每天只执行一次（按本地日期）
 */
fun doOnceInDay(key: String = "doOnceInDay", action: () -> Unit) {
    val today = TimeUtils.millis2String(System.currentTimeMillis(), "yyyy-MM-dd")
    val sp = sp()
    // Compares the stored local date string under key with today's. The mark is written before
    // action runs, so an action that throws still counts for today. Uses sp(), so
    // AndroidKtxConfig.init must have run.
    if (sp.getString(key, null) != today) {
        sp.putString(key, today)
        action()
    }
}
