/*
 * Records one audio clip through the shared AccAudioRecorder singleton, lets the user play it back
 * with an AudioPlayer, delete it or submit its file path, and keeps the buttons and time label in
 * step with each stage. Recorder callbacks and player callbacks both write to the progress bar,
 * the time label and audioFileTimeStr. The flags hasCurrentAudioFile and audioLoad decide whether
 * the record button asks before overwriting and whether a play tap loads or toggles. Submitting
 * posts the recorder's path on the TypeUpload LiveEventBus key and then leaves through
 * onBackPressed, which detaches the listener, stops recording and releases the player.
 */
package com.garvefen.healthdoctor.record

import android.view.View
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.ToastUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garvefen.common.androidktx.core.click2
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.load
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.base.BaseTitleBarFragment
import com.garvefen.common.record.AccAudioRecorder
import com.garvefen.common.record.AudioBean
import com.garvefen.common.record.AudioPlayer
import com.garvefen.common.util.MDialog
import com.garvefen.common.voice.CustomMediaPlayer
import com.garvefen.healthdoctor.R
import kotlinx.android.synthetic.main.fragment_record_audio.*

class RecordAudioFragment : BaseTitleBarFragment() {

    // LiveEventBus key on which the submit button posts the recorded file path; a receiver must
    // observe this same key.
    companion object {
        const val TypeUpload = "TypeUpload"
    }

    // Clip length as "mm:ss", set from recorder ticks and set again from the player's duration in
    // onPrepared; used as the right-hand side of the time label.
    var audioFileTimeStr = ""
    var audioPlayer: AudioPlayer? = null
    // True once the current player has been given the file; reset and playback errors clear it so
    // the next play tap loads again.
    var audioLoad = false
    // True while a finished recording exists, so the record button asks for confirmation before it
    // starts over.
    var hasCurrentAudioFile = false

    override fun initView(rootView: View) {
        super.initView(rootView)
        initAudioPlayer()
        titleBar().setTitle("录制音频")

        imRecordControl.click2 {
            PermissionUtils.permission("MICROPHONE", "STORAGE").callback(object :
                PermissionUtils.SimpleCallback {
                override fun onGranted() {
                    // A tap during recording stops it and shows the playback, delete and submit
                    // controls. Otherwise it starts a take, or if a clip exists it asks first and
                    // lets resetRecordDialog(true) delete it and start again.
                    if (AccAudioRecorder.getInstance().isRecoding) {
                        hasCurrentAudioFile = true
                        imRecordControl.load(R.drawable.icon_audio_record_start)
                        AccAudioRecorder.getInstance().stopRecord()
                        // Uses the length from the last recorder tick as the total until the
                        // player reports its own duration.
                        tvRecordTime.text = "00:00/$audioFileTimeStr"
                        audioProgressBar.setProgress(0)
                        imAudioControl.visible()
                        ivDel.visible()
                        btnSubmit.visible()
                    } else {
                        if (!hasCurrentAudioFile) {
                            startRecord()
                        } else {
                            resetRecordDialog(true)
                        }
                    }
                }

                override fun onDenied() {
                    ToastUtils.showShort("录音权限获取失败，无法使用录音功能")
                }
            }).request()
        }
        // Deletes the clip after confirmation but does not start recording; the record icon goes
        // back to its start state.
        ivDel.click2 {
            MDialog.tip(requireContext(),"重新录制将删除当前已完成的录音，您确定是否重录？","取消","确定",object : MDialog.MDialogCallBack{
                override fun onOk() {
                    resetRecordView()
                    imRecordControl.load(R.drawable.icon_audio_record_start)
                }

                override fun onCancel() {
                }

                override fun onLeft() {
                }

            })

        }
        imAudioControl.click2 {
            // Playback starts from onPrepared, so the first tap only loads; later taps pause,
            // resume or replay according to the player status.
            if (!audioLoad) {
                audioPlayer?.load(AudioBean(mUrl = AccAudioRecorder.getInstance().path))
                audioLoad = true
            } else  when (audioPlayer?.status) {
                CustomMediaPlayer.Status.STARTED -> {
                    audioPlayer?.pause()
                }
                CustomMediaPlayer.Status.PAUSED -> {
                    audioPlayer?.resume()
                }
                CustomMediaPlayer.Status.COMPLETED -> {
                    audioPlayer?.start()
                }
                else -> {}
            }
        }
        btnSubmit.click2 {
            // The receiver gets the path only; the file is not deleted here.
            LiveEventBus.get<Any>(TypeUpload).post(AccAudioRecorder.getInstance().path)
            onBackPressed()
        }
        // Listener on the singleton recorder; onBackPressed removes it so the recorder stops
        // calling into this fragment's views.
        AccAudioRecorder.getInstance().setRecordListener(object : AccAudioRecorder.Callback {
            override fun onVoiceDb(db: Double) {
            }

            override fun onSecondChange(duration: Int) {
                // Progress is elapsed seconds divided by 3, so 150000 ms gives 50 and 300 s gives
                // 100, matching the 300 passed to startRecord. The label for 75000 ms is 1 minute
                // and 15 seconds, "01:15"; 65000 ms gets a padded "01:05".
                duration.let { _duration ->
                    audioProgressBar.setProgress(
                        _duration / 1000 / 3,
                        true
                    )
                    val second = _duration / 1000 % 60
                    LogUtils.e("分钟为:${_duration / 1000 / 60},秒为${second}")
                    audioFileTimeStr =
                        "0${_duration / 1000 / 60}:${if (second > 9) second else "0$second"}"
                    tvRecordTime.text = "$audioFileTimeStr/05:00"
                }
            }

            // Puts the screen in the same finished state as a manual stop, and the success value
            // is not checked.
            override fun onCompletion(success: Boolean?) {
                tvRecordTime.text = "00:00/05:00"
                hasCurrentAudioFile = true
                ivDel.visible()
                btnSubmit.visible()
                imRecordControl.load(R.drawable.icon_audio_record_start)
                imAudioControl.visible()
                imAudioControl.load(R.drawable.icon_audio_play)
            }

        })
    }

    // The 300 and the "05:00" label describe the same limit. Playback, delete and submit are
    // hidden so a take in progress can't be played or submitted.
    private fun startRecord() {
        ///开始录制
        AccAudioRecorder.getInstance().startRecord(300)
        imRecordControl.load(R.drawable.icon_audio_record_fin)
        tvRecordTime.text = "00:00/05:00"
        audioProgressBar.setProgress(0)
        imAudioControl.gone()
        btnSubmit.gone()
        ivDel.gone()
    }

    // With autoStart a new take begins right after deletion; otherwise only the record icon
    // changes.
    private fun resetRecordDialog(autoStart: Boolean) {

        MDialog.tip(requireContext(),"重新录制将删除当前已完成的录音，您确定是否重录？","取消","确定",object : MDialog.MDialogCallBack{
            override fun onOk() {
                resetRecordView()
                if (autoStart) {
                    startRecord()
                } else {
                    imRecordControl.load(R.drawable.icon_audio_record_fin)
                }
            }

            override fun onCancel() {
            }

            override fun onLeft() {
            }

        })
    }

    // Releases the player before deleting the file it may hold, then builds a fresh player so the
    // next play tap loads the new take from scratch.
    private fun resetRecordView() {
        audioPlayer?.release()
        FileUtils.delete(AccAudioRecorder.getInstance().path)
        audioProgressBar.setProgress(0, false)
        ivDel.gone()
        btnSubmit.gone()
        imAudioControl.gone()
        tvRecordTime.text = "00:00/05:00"
        imRecordControl.visible()
        hasCurrentAudioFile = false
        audioLoad = false
        initAudioPlayer()
    }

    // Playback hides the record button and pause, error or completion shows it again, so recording
    // can't start while the clip is playing.
    private fun initAudioPlayer() {
        audioPlayer = AudioPlayer(requireContext())
        audioPlayer?.setListener(object : AudioPlayer.AudioPlayerListener {
            // Replaces the length taken from the recorder ticks with the player's duration, then
            // starts playback on its own.
            override fun onPrepared(duration: Int) {
                val second = duration / 1000 % 60
                audioFileTimeStr =
                    "0${duration / 1000 / 60}:${if (second > 9) second else "0$second"}"
                tvRecordTime.text =
                    "00:00/${audioFileTimeStr}"
                audioProgressBar.setProgress(0, false)
                audioPlayer?.start()
            }

            override fun onStart() {
                imAudioControl.load(R.drawable.icon_audio_pause)
                imRecordControl.gone()
            }

            override fun onPause() {
                imAudioControl.load(R.drawable.icon_audio_play)
                imRecordControl.visible()
            }

            override fun onRelease() {
            }

            override fun onLoadSuccess() {
            }

            // Clearing audioLoad makes the next play tap try loading again instead of toggling a
            // player that failed.
            override fun onError() {
                audioLoad = false
                imAudioControl.load(R.drawable.icon_audio_play)
                imRecordControl.visible()
            }

            override fun onProgress(
                status: CustomMediaPlayer.Status?,
                currentPosition: Int,
                duration: Int
            ) {
                // Percentage of the clip played, such as 30000 of 120000 ms giving 25.
                audioProgressBar.setProgress(
                    100 * currentPosition / duration,
                    true
                )
                val second = currentPosition / 1000 % 60
                val minuteText = "0${currentPosition / 1000 / 60}:${
                    if (second > 9)
                        second
                    else "0$second"
                }"
                tvRecordTime.text =
                    "$minuteText/$audioFileTimeStr"
            }

            // Fills the bar and shows the full length on both sides of the label.
            override fun omCompleted(duration: Int) {
                audioProgressBar.setProgress(
                    100,
                    true
                )
                val second = duration / 1000 % 60
                val minuteText = "0${duration / 1000 / 60}:${
                    if (second > 9)
                        second
                    else "0$second"
                }"
                tvRecordTime.text =
                    "$minuteText/$minuteText"
                imRecordControl.visible()
                imAudioControl.load(R.drawable.icon_audio_play)
            }
        })
    }



    override fun onBackPressed() {
        // The listener comes off first, so stopping the recorder does not fire onCompletion into
        // views that are closing.
        AccAudioRecorder.getInstance().removeRecordListener()
        AccAudioRecorder.getInstance().stopRecord()
        audioPlayer?.release()
        super.onBackPressed()
    }

    override fun getBodyView(): Int {
        return R.layout.fragment_record_audio
    }

    override fun initData() {
    }
}
