/*
 * Process-wide singleton that runs work on a background thread pool or posts it to the main
 * looper; BaseCxRepository reaches it through instance.
 */
package com.garvefen.common.network.util

import android.os.Handler
import android.os.Looper
import android.os.Process
import kotlin.LazyThreadSafetyMode
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class ThreadManager private constructor() {

    private var mIOThreadExecutor: Executor
    private var mMainThreadHandler: Handler

    companion object {
        //单例
        val instance: ThreadManager by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            // Synchronized lazy init builds the pool and handler once, even when several threads
            // ask for instance at the same time.
            ThreadManager()
        }

    }

    // IO线程池与主线程Handler
    init {
        val cpuCount = Runtime.getRuntime().availableProcessors()
        // The number of core threads equals the CPU count, for example 4 on a four-core device;
        // further tasks wait in the unbounded deque.
        mIOThreadExecutor = ThreadPoolExecutor(
            cpuCount,
            cpuCount * 2,
            1,
            TimeUnit.SECONDS,
            LinkedBlockingDeque(),
            BackgroundThreadFactory(Process.THREAD_PRIORITY_BACKGROUND)
        )

        mMainThreadHandler = Handler(Looper.getMainLooper())
    }

    //运行在IO线程
    fun runOnIOThread(runnable: Runnable?) {
        mIOThreadExecutor.execute(runnable)
    }

    //运行在主线程
    fun runOnMainThread(runnable: Runnable?) {
        // A null runnable is dropped instead of posted.
        if (runnable != null) {
            mMainThreadHandler.post(runnable)
        }
    }

    val isMainThread: Boolean
        get() = Thread.currentThread() == Looper.getMainLooper().thread

}
