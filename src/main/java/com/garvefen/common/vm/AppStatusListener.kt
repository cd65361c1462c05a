/*
 * Keeps AppVm.foreground in step with the app's visibility, setting it false on background and
 * true on foreground, and logs each switch.
 */
package com.garvefen.common.vm

import android.app.Activity
import com.blankj.utilcode.util.Utils
import com.garvefen.common.androidktx.core.loge

class AppStatusListener : Utils.OnAppStatusChangedListener {
    override fun onBackground(activity: Activity?) {
        loge("后台")
        AppVm.foreground =false
    }

    override fun onForeground(activity: Activity?) {
        loge("前台")
        AppVm.foreground =true
    }

}
