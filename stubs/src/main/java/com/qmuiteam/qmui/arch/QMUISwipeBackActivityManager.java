// Replacement for com.qmuiteam.qmui.arch.QMUISwipeBackActivityManager (QMUI arch module, not served
// here). Its job is to follow activities for swipe-back; the replacement has no swipe-back, so init
// has nothing to set up.
package com.qmuiteam.qmui.arch;

import android.app.Application;

public class QMUISwipeBackActivityManager {

    public static void init(Application application) {
    }
}
