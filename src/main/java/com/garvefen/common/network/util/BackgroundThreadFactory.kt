/*
 * Thread factory that gives every thread a fixed Android priority.
 */
package com.garvefen.common.network.util

import android.os.Process
import java.util.concurrent.ThreadFactory

class BackgroundThreadFactory(private val mThreadPriority: Int) : ThreadFactory {
    override fun newThread(runnable: Runnable): Thread {
        return Thread(Runnable {
            try {
                // This runs inside the new thread, so the priority applies to that thread; if
                // setting it fails, the error is printed and the task still runs.
                Process.setThreadPriority(mThreadPriority)
            } catch (t: Throwable) {
                t.printStackTrace()
            }
            runnable.run()
        })
    }


}
