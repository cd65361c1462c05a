/*
 * Base for repositories: wraps values in LiveData, hands work to the shared ThreadManager pool or
 * main handler, and exposes the application context.
 */
package com.garvefen.common.network.repositories

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.garvefen.common.androidktx.base.BaseApplication
import com.garvefen.common.network.util.ThreadManager

open class BaseCxRepository {

    /**
     * 创建一个LiveData现成
     */
    fun <T : Any?> createLiveData(item: T): LiveData<T> {
        // Observers get item as soon as they observe, and the LiveData return type hides the
        // setters.
        return MutableLiveData(item)
    }


    /**
     * 子线程分发响应式数据,与 #MutableLiveData#PostValue 一样
     */
    fun runOnMainThread(runnable: Runnable?) {
        // A null runnable is ignored, not posted.
        ThreadManager.instance.runOnMainThread(runnable)
    }

    /**
     * 切换到IO线程
     */
    fun runOnIOThread(runnable: Runnable?) {
        ThreadManager.instance.runOnIOThread(runnable)
    }

    /**
     * 获取全局对应
     */
    val context: Context
        get() = BaseApplication.mContext.applicationContext

}
