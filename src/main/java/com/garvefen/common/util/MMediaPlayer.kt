/*
 * Plays audio from a URL through one shared MediaPlayer and keeps one bound set of play button,
 * seek bar and time label in sync with it. init binds the views, btnClick chooses between starting
 * a new URL, pausing and resuming, and play tears down the old player before playInternal builds a
 * new one that starts once async preparation ends. runTask runs a single background loop that
 * pushes position and duration to the views on the UI thread each second. release unbinds the
 * views, ends the loop and frees the player, so init is needed again afterwards.
 */
package com.garvefen.common.util

import android.annotation.SuppressLint
import android.media.AudioManager
import android.media.MediaPlayer
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.blankj.utilcode.util.LogUtils
import com.garvefen.common.R
import com.garvefen.common.androidktx.core.runOnUIThread
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The views live in a singleton and outlive their screen until release clears them.
 */
@SuppressLint("StaticFieldLeak")
object MMediaPlayer {

    var mUrl = ""
    var btnPlay: ImageView? = null
    var seekBar: SeekBar? = null
    var tvTime: TextView? = null

    /**
     * 是否准备开始
     */
    var isPrepare = false

    /**
     * 是否正在播放
     */
    var isPlay = false

    /**
     * 是否暂停状态
     */
    var isPause = false
    var mediaPlayer: MediaPlayer? = null
    /**
     * Lets runTask start at most one loop; clearing it ends the loop within about a second.
     */
    var taskIsRun: Boolean = false

    fun init(seekBar: SeekBar?, btnPlay: ImageView?, tvTime: TextView): MMediaPlayer {
        // Binding the same button again keeps the existing views and listener untouched.
        if (this.btnPlay == btnPlay) {
            LogUtils.e("btnClick==")
            return this
        }

        try {
            // Sets the previously bound button back to the play icon before the new views replace
            // it.
            this.btnPlay?.setImageResource(R.drawable.icon_play_start)
        } catch (e: Exception) {
        }

        this.seekBar = seekBar
        this.btnPlay = btnPlay
        this.tvTime = tvTime

        this.seekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            // Seeks only while playing; the bar is in milliseconds because the loop sets max to
            // duration.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                if (mediaPlayer?.isPlaying == false) {
                    return
                }
                mediaPlayer?.seekTo(seekBar?.progress ?: 0)
            }

        })
        return this
    }

    /**
     * 请自行实现线程安全
     */
    fun btnClick(url: String) {
        LogUtils.e("btnClick")
        LogUtils.e("url:" + url)
        LogUtils.e("mUrl:" + mUrl)
        // A different URL always restarts from scratch; the same URL toggles pause and resume.
        if (url != mUrl) {
            LogUtils.e("mUrl do play:$mUrl")
            play(url)
            return
        } else {
            if (isPlay) {
                if (isPause) {
                    if (isPrepare) {
                        play(url)
                    }
                    LogUtils.e("isPause")
                    btnPlay?.setImageResource(R.mipmap.icon_play_pause)
                    mediaPlayer?.start()
                    isPause = false
                } else {
                    LogUtils.e("toPause")
                    btnPlay?.setImageResource(R.drawable.icon_play_start)
                    mediaPlayer?.pause()
                    isPause = true
                }
            } else {
                // Not playing here, e.g. after completion, so the player is rebuilt for the same
                // URL.
                btnPlay?.setImageResource(R.mipmap.icon_play_pause)
                play(url)
            }
        }
    }

    /**
     * 播放音乐
     */
    fun play(url: String) {
        try {
            if (mediaPlayer != null) {
                // stop and reset run only after a start or pause; release always follows.
                if (isPlay || isPause) {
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
            e.printStackTrace()
            isPlay = false
            isPause = false
            isPrepare = false
            mediaPlayer?.release()
            mediaPlayer = null
            btnPlay?.setImageResource(R.drawable.icon_play_start)
        }
    }

    private fun playInternal(url: String) {
        LogUtils.e("playInternal")
        mUrl = url
        isPlay = true
        mediaPlayer = MediaPlayer()
        mediaPlayer?.setAudioStreamType(AudioManager.STREAM_MUSIC);

        mediaPlayer?.setDataSource(mUrl)
        // Stays true until the prepared listener runs.
        isPrepare = true
        btnPlay?.setImageResource(R.mipmap.icon_play_pause)
        runTask()
        mediaPlayer?.setOnPreparedListener {
            LogUtils.e("setOnPreparedListener")
            isPrepare = false
            mediaPlayer?.start()
            runTask()
            btnPlay?.setImageResource(R.mipmap.icon_play_pause)
            isPause = false
        }
        // Returns at once; playback begins in the prepared listener.
        mediaPlayer?.prepareAsync();
        mediaPlayer?.setOnCompletionListener {
            LogUtils.e("setOnCompletionListener")
            // Only isPlay is cleared, so the next click on this URL goes through play again.
            isPlay = false
        }
    }

    private fun runTask() {
        if (taskIsRun)
            return
        taskIsRun = true
        GlobalScope.launch {
            if (!taskIsRun) return@launch
            delay(1000)
            while (true) {
                if (mediaPlayer?.isPlaying == true) {

                    val position = mediaPlayer?.currentPosition ?: 0 // 当前时间
                    val max = mediaPlayer?.duration ?: 0
                    Thread.currentThread().run {
                        runOnUIThread {
                            // For a 5000 ms track, position 5000 switches the button to the play
                            // icon and clears isPlay.
                            if (position == max) {
                                btnPlay?.setImageResource(R.drawable.icon_play_start)
                                isPlay = false
                            }
                            seekBar?.progress = position
                            seekBar?.max = max
                            // Shows whole seconds, e.g. 65500/180000 ms becomes formatSecond(65)
                            // and formatSecond(180).
                            tvTime?.text =
                                TimeUtil.formatSecond(position / 1000) + "/" + TimeUtil.formatSecond(
                                    max / 1000
                                )
                        }
                    }
                }

                // The flag is checked after every tick, so release stops the loop on its next
                // pass.
                if (!taskIsRun)
                    return@launch
                delay(1000)
            }
        }
    }

    fun release() {
        seekBar = null
        btnPlay = null
        tvTime = null
        mUrl = ""
        taskIsRun = false
        val player = mediaPlayer
        // The field is cleared before stopping, so other calls see no player while it is released.
        mediaPlayer = null
        try {
            player?.stop()
            player?.release()
            player?.reset()
        } catch (e: Exception) { }
    }
}
