package com.garvefen.common.widget.floatwindow

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Registered by App.onCreate for every activity of the app. Nothing in the code reads what it
 * would follow (the float window itself has no file), so each step is left empty.
 */
class CxydActivityLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }
}
