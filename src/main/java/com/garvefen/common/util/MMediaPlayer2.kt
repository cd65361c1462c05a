/*
 * Keeps one shared audio player that streams a single URL at a time and reflects its state on the
 * seek bar and play button last bound through init, so init should run before btnClick. btnClick
 * reads the shared flags and mUrl to decide whether to start, pause or resume. play discards any
 * old MediaPlayer, and playInternal builds a new one, prepares it asynchronously and starts it
 * when ready. A coroutine polls progress every second into the seek bar until release clears the
 * views and stops it.
 */
package com.garvefen.common.util

import android.media.AudioManager
import android.media.MediaPlayer
import android.os.HandlerThread
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import com.blankj.utilcode.util.LogUtils
import com.garvefen.common.R
import com.garvefen.common.androidktx.core.runOnUIThread

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object MMediaPlayer2 {
    /**
     * Guards runTask so only one polling coroutine is launched; setting it false makes that
     * coroutine exit at its next loop check.
     */
    var taskIsRun = false
    var seekBar: SeekBar? = null
    var tvTime: TextView? = null
    var mUrl = ""
    var mediaPlayer: MediaPlayer? = null
    var isPlay = false
    var isPrepare = false
    var isPause = false
    var btnPlay: ImageView? = null

    fun init(seekBar: SeekBar?, btnPlay: ImageView?, tvTime: TextView): MMediaPlayer2 {
        // Rebinding the same button is a no-op, so its listener and icon are left untouched.
        if (this.btnPlay == btnPlay) {
            LogUtils.e("btnClick==")
            return this
        }
        try {
            if (this.btnPlay != null && this.btnPlay != null) {
                this.btnPlay?.setImageResource(R.mipmap.icon_play_white)
            }
        } catch (es: Exception) {

        }
        this.seekBar = seekBar
        this.btnPlay = btnPlay
        this.tvTime = tvTime
        seekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // Seeks apply only while playing; progress is in milliseconds because runTask sets
                // the bar's max to the duration.
                if (mediaPlayer?.isPlaying == false) {
                    return
                }
                mediaPlayer?.seekTo(seekBar?.progress ?: 0)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {

            }

        })


        return this
    }


    fun btnClick(url: String) {
        LogUtils.e("btnClick")
        LogUtils.e("url:$url")
        LogUtils.e("mUrl:$mUrl")
        if (url != mUrl) {
            LogUtils.e("mUrl do play:$mUrl")
            play(url)
            return
        }

        // For the same URL, a set isPlay makes the click toggle between pause and resume;
        // otherwise, for example after completion cleared isPlay, it starts playback again from
        // the start.
        if (isPlay) {
            if (isPause) {
                isPause = false
                if (isPrepare) play(url)
                LogUtils.e("isPause")
                btnPlay?.setImageResource(R.mipmap.icon_pash_white)
                mediaPlayer?.start()
                return
            }
            LogUtils.e("toPause")
            btnPlay?.setImageResource(R.mipmap.icon_play_white)
            mediaPlayer?.pause()
            isPause = true
            return
        }
        btnPlay?.setImageResource(R.mipmap.icon_pash_white)
        play(url)
    }

    fun play(url: String) {
        try {
            // An existing player is stopped and reset only if it was playing or paused, then
            // always released, so each call gets a fresh MediaPlayer.
            if (mediaPlayer != null) {
                if (isPlay || isPause) {
                    //如果音频正在播放，则先停止播放
                    try {
                        mediaPlayer?.stop()
                        mediaPlayer?.reset()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                mediaPlayer?.release()
                mediaPlayer = null
            }
            playInternal(url)
        } catch (e: Exception) {
            // Any failure, such as setDataSource rejecting the URL, leaves the flags cleared and
            // the button showing the play icon.
            e.printStackTrace()
            isPlay = false
            isPrepare = false
            btnPlay?.setImageResource(R.mipmap.icon_play_white)
        }
    }

    private fun playInternal(url: String) {
        LogUtils.e("playInternal")
        mUrl = url
        isPlay = true
        mediaPlayer = MediaPlayer()
        mediaPlayer?.setAudioStreamType(AudioManager.STREAM_MUSIC)
        mediaPlayer?.setDataSource(mUrl)
        // isPrepare stays true until the prepared callback runs, marking the player as still
        // loading.
        isPrepare = true
        btnPlay?.setImageResource(R.mipmap.icon_pash_white)
        runTask()
        mediaPlayer?.setOnPreparedListener {
            LogUtils.e("setOnPreparedListener")
            isPrepare = false
            mediaPlayer?.start()
            runTask()
            btnPlay?.setImageResource(R.mipmap.icon_pash_white)
            isPause = false
        }
        //异步加载音频资源
        mediaPlayer?.prepareAsync()
        mediaPlayer?.setOnCompletionListener {
            LogUtils.e("setOnCompletionListener")
            // Only isPlay is cleared, so the next click on the same URL goes through play again.
            isPlay = false

        }
    }

    private fun runTask() {
        if (taskIsRun) return
        taskIsRun = true
        GlobalScope.launch {
            while (true) {
                if (taskIsRun) {
                    try {
                        delay(1000)
                        if (mediaPlayer?.isPlaying == true) {
                            var currentPosition: Int = mediaPlayer?.currentPosition ?: 0
                            var duration: Int = mediaPlayer?.duration ?: 0
                            // Values are read on the coroutine and applied on the UI thread; a
                            // 180000 ms track at 45000 ms gives max 180000 and progress 45000.
                            HandlerThread.currentThread().runOnUIThread {
                                // show the playback progress on the seek bar
                                seekBar?.max = duration
                                seekBar?.progress = currentPosition
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    return@launch
                }
            }


        }
    }

    fun release() {
        seekBar = null
        btnPlay = null
        tvTime = null
        mUrl = ""
        taskIsRun = false
        try {
            mediaPlayer?.stop()
            mediaPlayer?.reset()
            mediaPlayer?.release()
            mediaPlayer = null
        } catch (es: Exception) {
        }
    }
}
