/*
 * Shows a centered popup that loads and plays one audio file from fileUrl, with a play/pause
 * button, a progress bar and mm:ss labels. onCreate builds an AudioPlayer, attaches a listener
 * whose callbacks update the views, ties the button to the player's status and starts loading.
 * beforeDismiss detaches the listener and releases the player. Loading has to come before
 * playback, because the button only starts the player once it reports PREPARED or COMPLETED.
 */
package com.garvefen.healthdoctor.record

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.blankj.utilcode.util.LogUtils
import com.lxj.xpopup.core.CenterPopupView
import com.qmuiteam.qmui.widget.QMUIProgressBar
import com.garvefen.common.androidktx.core.click2
import com.garvefen.common.androidktx.core.load
import com.garvefen.common.record.AudioBean
import com.garvefen.common.record.AudioPlayer
import com.garvefen.common.voice.CustomMediaPlayer
import com.garvefen.healthdoctor.R

class AudioPlayerDialog(mContext: Context, var fileUrl: String) : CenterPopupView(mContext) {
    override fun getImplLayoutId() = R.layout.dialog_audio_player
    var audioPlayer: AudioPlayer? = null
    /**
     * Set once load is issued and cleared by onError; onCreate skips loading while it is true.
     */
    var audioLoad: Boolean = false

    override fun onCreate() {
        super.onCreate()

        audioPlayer = AudioPlayer(context)
        audioPlayer?.setListener(object : AudioPlayer.AudioPlayerListener {

            override fun onPrepared(duration: Int) {
                // Converts milliseconds to whole seconds, then to zero-padded mm:ss. For example,
                // 125000 ms gives 125 s, minute 2 and second 5, shown as 02:05. Minutes above 99
                // print with more digits.
                val totalAudioTime = duration / 1000
                val second1 = totalAudioTime % 60
                val second2 = if (second1 > 9) "$second1" else "0$second1"
                val minute = totalAudioTime / 60
                findViewById<TextView>(R.id.tvAudioTotalTime).text = "${if (minute > 9) "$minute" else "0$minute"}:$second2"
                LogUtils.e("音频时长为${duration / 1000}")
                findViewById<QMUIProgressBar>(R.id.audioProgressBar).setProgress(0, false)
            }

            override fun onStart() {
                LogUtils.e("开始播放音频-------------")
                findViewById<ImageView>(R.id.imAudioControl).load(R.drawable.icon_audio_pause)
            }

            // On completion the bar is forced to 100 and the current-time label is set to the full
            // duration, so both match the total even if the last progress tick came earlier.
            override fun omCompleted(duration: Int) {
                findViewById<QMUIProgressBar>(R.id.audioProgressBar).setProgress(100, true)
                val totalAudioTime = duration / 1000
                val second1 = totalAudioTime % 60
                val second2 = if (second1 > 9) "$second1" else "0$second1"
                val minute = totalAudioTime / 60
                LogUtils.e("分钟为:$minute,秒为$second1")
                findViewById<TextView>(R.id.tvCurrentAudioTime).text = "${if (minute > 9) "$minute" else "0$minute"}:$second2"
                LogUtils.e("完成播放音频-------------")
                findViewById<ImageView>(R.id.imAudioControl).load(R.drawable.icon_audio_play)
            }

            /**
             * @param currentPosition  当前播放位置(ms)
             * @param duration 音频时长(ms)
             */
            override fun onProgress(status: CustomMediaPlayer.Status, currentPosition: Int, duration: Int) {
                val currentAudioTime = currentPosition / 1000
                // The percentage uses integer math with the multiplication done first; 30000 ms of
                // 120000 ms gives 3000000 / 120000 = 25.
                findViewById<QMUIProgressBar>(R.id.audioProgressBar).setProgress(currentPosition * 100 / duration, true)
                val second1 = currentAudioTime % 60
                val second2 = if (second1 > 9) "$second1" else "0$second1"
                val minute = currentAudioTime / 60
                LogUtils.e("分钟为:$minute,秒为$second1")
                findViewById<TextView>(R.id.tvCurrentAudioTime).text = "${if (minute > 9) "$minute" else "0$minute"}:$second2"
            }

            override fun onError() {
                audioLoad = false
                findViewById<QMUIProgressBar>(R.id.audioProgressBar).setProgress(0, false)
                findViewById<ImageView>(R.id.imAudioControl).load(R.drawable.icon_audio_play)
                LogUtils.e("播放音频出错-------------")
            }

            override fun onPause() {
                findViewById<ImageView>(R.id.imAudioControl).load(R.drawable.icon_audio_play)
                LogUtils.e("音频播放音频暂停-------------")
            }

            override fun onRelease() {
                LogUtils.e("音频播放音频释放-------------")
            }

            override fun onLoadSuccess() {
                LogUtils.e("音频加载成功-------------")
            }
        })

        // Maps the player's status to the next action: STARTED pauses, PAUSED resumes, and
        // PREPARED or COMPLETED starts. Any other status, such as while still loading, is ignored.
        // The icon changes only through the listener callbacks.
        findViewById<ImageView>(R.id.imAudioControl).click2 {
            when (audioPlayer?.status) {
                CustomMediaPlayer.Status.STARTED -> {
                    audioPlayer?.pause()
                }
                CustomMediaPlayer.Status.PAUSED -> {
                    audioPlayer?.resume()
                }
                CustomMediaPlayer.Status.PREPARED -> {
                    audioPlayer?.start()
                }
                CustomMediaPlayer.Status.COMPLETED -> {
                    audioPlayer?.start()
                }
                else -> {

                }
            }
        }

        if (!audioLoad) {
            audioPlayer?.load(AudioBean(mUrl = fileUrl))
            audioLoad = true
        }
    }

    override fun beforeDismiss() {
        super.beforeDismiss()
        // The listener is cleared before release, so no callback fired during or after release
        // touches this dialog's views.
        audioPlayer?.setListener(null)
        audioPlayer?.release()
    }
}
