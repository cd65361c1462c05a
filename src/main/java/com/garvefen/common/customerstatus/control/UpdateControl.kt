/*
 * Queues the update popup as a dispatcher step. If the Context still exists, it builds UpdatePopup
 * from isNowUpdate and data, hands it the callback and shows it through XPopup; otherwise it
 * advances the queue at once.
 */
package com.garvefen.common.customerstatus.control

import android.content.Context

import com.lxj.xpopup.XPopup
import com.garvefen.common.bean.UpdateInfo
import com.garvefen.common.customerstatus.DialogInterceptor
import com.garvefen.common.customerstatus.ExecuteStatusCallBack
import com.garvefen.common.widget.UpdatePopup

import java.lang.ref.WeakReference

class UpdateControl(
    var context: WeakReference<Context>,
    var isNowUpdate: Boolean,
    var data: UpdateInfo
) :
    DialogInterceptor {
    override fun intercept(executeStatusCallBack: ExecuteStatusCallBack) {
        if (context.get() == null) {
            executeStatusCallBack.postNextTask()
            return
        }
        UpdatePopup(context.get()!!, isNowUpdate, data).apply {
            this.executeStatusCallBack = executeStatusCallBack
        }.let {
            // Dismissal by back press or by touching outside is turned off for this popup.
            XPopup.Builder(context.get()).dismissOnBackPressed(false).dismissOnTouchOutside(false)
                .asCustom(it).show()
        }
    }

}
