/*
 * Shows an update prompt in a centered popup and starts a download through UpdateVM. When
 * isNowUpdate is true, the user cannot close or cancel, so confirming is the only way forward;
 * otherwise close and cancel dismiss it. The inner Call receives download events and drives the
 * progress bar and confirm label, using a Timer for simulated progress and the shared proes
 * counter. After dismissal, an attached ExecuteStatusCallBack is told to post its next task.
 */
package com.garvefen.common.widget

import android.content.Context
import android.widget.ProgressBar
import com.blankj.utilcode.util.ThreadUtils
import com.lxj.xpopup.core.CenterPopupView
import com.garvefen.common.R
import com.garvefen.common.androidktx.core.click
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.androidktx.widget.ShapeTextView
import com.garvefen.common.bean.UpdateInfo
import com.garvefen.common.customerstatus.ExecuteStatusCallBack
import com.garvefen.common.vm.UpdateVM
import kotlinx.android.synthetic.main.popup_update.view.*
import java.util.Timer
import java.util.TimerTask

class UpdatePopup(
    context: Context,
    var isNowUpdate: Boolean,
    var info: UpdateInfo
) : CenterPopupView(context) {
    /**
     * Created in onStart and cancelled on every download outcome. onStart cancels any earlier
     * timer before replacing it.
     */
    var timer: Timer? = null
    /**
     * Holds the simulated progress value, shared by the timer and the outcome callbacks. It is
     * only changed inside runOnUiThread blocks, so every write happens on the main thread.
     */
    var proes = 0
    /**
     * Optional. When set, dismissal hands control on through postNextTask.
     */
    var executeStatusCallBack: ExecuteStatusCallBack? = null

    override fun getImplLayoutId(): Int {
        return R.layout.popup_update
    }

    override fun onCreate() {
        super.onCreate()
        tvContent.text = info.update_info
        // In forced mode, close and cancel are hidden and their handlers do nothing, so these
        // buttons cannot dismiss the popup. pb_update is not hidden in this branch.
        if (isNowUpdate) {
            ivClose.gone()
            ivClose.click {
                return@click// 不关闭
            }
            tvCancel.gone()
            tvCancel.click {
                return@click// 不取消
            }
            tvConfirm.click {
                // info.url must be non-null here, or the !! throws. Each tap starts another
                // download with a fresh Call.
                UpdateVM.download(info.url!!, Call())
            }
        } else {
            // In optional mode the progress bar stays hidden until onStart shows it.
            pb_update.gone()
            ivClose.visible()
            ivClose.click {
                dismiss()
            }
            tvCancel.visible()
            tvCancel.click {
                dismiss()
            }
            tvConfirm.click {
                UpdateVM.download(info.url!!, Call())
                // Cancel is hidden once a download starts, which leaves only close to dismiss the
                // popup.
                tvCancel.gone()
            }
        }
    }

    /**
     * Runs after the popup has fully closed, whatever caused the dismissal.
     */
    override fun doAfterDismiss() {
        super.doAfterDismiss()
        executeStatusCallBack?.postNextTask()
    }

    /**
     * Call is an inner class, so its callbacks reach this popup's views, timer and proes. Download
     * events may arrive on any thread, so all view work is posted with ThreadUtils.runOnUiThread.
     */
    inner class Call : UpdateVM.OrderCallBack {
        override fun onStart() {
            ThreadUtils.runOnUiThread {
                // Each lookup is null-checked before use, so a missing view is skipped rather than
                // dereferenced.
                if (findViewById<ProgressBar>(R.id.pb_update) != null) {
                    findViewById<ProgressBar>(R.id.pb_update).visible()
                    findViewById<ProgressBar>(R.id.pb_update).progress = 0
                    proes = 0
                }
                if (findViewById<ShapeTextView>(R.id.tvConfirm) != null) {
                    findViewById<ShapeTextView>(R.id.tvConfirm).text = "下载中"
                }
            }
            // 模拟进度：每 500ms 加一，到 30 停止，等待下载结果
            timer?.cancel()
            timer = Timer()
            // The first tick fires at once and later ones every 500 ms on the Timer's own thread.
            // The 30th tick lands at about 14.5 s (29 × 500 ms), and there the task cancels its
            // timer.
            timer?.schedule(object : TimerTask() {
                override fun run() {
                    // The Timer thread must not touch views, so each tick is posted to the main
                    // thread.
                    ThreadUtils.runOnUiThread {
                        if (timer != null) {
                            proes++
                            if (findViewById<ProgressBar>(R.id.pb_update) != null) {
                                findViewById<ProgressBar>(R.id.pb_update).progress = proes
                            }
                            if (proes == 30) {
                                timer!!.cancel()
                            }
                        }
                    }
                }
            }, 0, 500)
        }

        /**
         * Jumps the bar to the simulated ceiling of 30 and restores the confirm label. The popup
         * itself stays open.
         */
        override fun onSuccess() {
            timer?.cancel()
            ThreadUtils.runOnUiThread {
                if (findViewById<ProgressBar>(R.id.pb_update) != null) {
                    findViewById<ProgressBar>(R.id.pb_update).progress = 30
                    proes =30
                }
                if (findViewById<ShapeTextView>(R.id.tvConfirm) != null) {
                    findViewById<ShapeTextView>(R.id.tvConfirm).text = "更新"
                }
            }
        }

        /**
         * Failure, like onDenied, resets progress to 0 and restores the label, so confirm can be
         * tapped again.
         */
        override fun onFail() {
            timer?.cancel()
            ThreadUtils.runOnUiThread {
                if (findViewById<ProgressBar>(R.id.pb_update) != null) {
                    findViewById<ProgressBar>(R.id.pb_update).progress = 0
                    proes = 0
                }
                if (findViewById<ShapeTextView>(R.id.tvConfirm) != null) {
                    findViewById<ShapeTextView>(R.id.tvConfirm).text = "更新"
                }
            }
        }

        override fun onDenied() {
            timer?.cancel()
            ThreadUtils.runOnUiThread {
                if (findViewById<ProgressBar>(R.id.pb_update) != null) {
                    findViewById<ProgressBar>(R.id.pb_update).progress = 0
                    proes = 0
                }
                if (findViewById<ShapeTextView>(R.id.tvConfirm) != null) {
                    findViewById<ShapeTextView>(R.id.tvConfirm).text = "更新"
                }
            }
        }
    }
}
