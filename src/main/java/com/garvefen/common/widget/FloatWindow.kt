package com.garvefen.common.widget

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.garvefen.common.R
import com.garvefen.common.bean.Article

/**
 * 文章音频的悬浮播放条（显示在当前页面底部）：依次播放列表中的音频，可暂停、继续、关闭
 */
class FloatWindow private constructor() {

    companion object {
        /**
         * 显示播放条的页面；页面销毁时置空，播放条随之关闭
         */
        var curCtx: Context? = null
            set(value) {
                field = value
                if (value == null) instance.close()
            }

        private val instance by lazy { FloatWindow() }

        fun getInstance(context: Context): FloatWindow {
            curCtx = context
            return instance
        }
    }

    private var view: View? = null
    private var player: MediaPlayer? = null
    private var audioList: List<Article> = listOf()
    private var index = 0
    private var prepared = false

    /**
     * 在curCtx页面底部显示播放条
     */
    fun init(): FloatWindow {
        close()
        val activity = curCtx as Activity
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        val v = LayoutInflater.from(activity).inflate(R.layout.float_window_audio, content, false)
        v.findViewById<View>(R.id.tvAudioPlay).setOnClickListener { toggle() }
        v.findViewById<View>(R.id.tvAudioClose).setOnClickListener { close() }
        content.addView(v, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        view = v
        return this
    }

    /**
     * 从第一条开始播放
     */
    fun setData(audioList: List<Article>) {
        this.audioList = audioList
        play(0)
    }

    private fun play(position: Int) {
        player?.release()
        player = null
        if (position >= audioList.size) {
            view?.findViewById<TextView>(R.id.tvAudioPlay)?.setText(R.string.audio_play)
            return
        }
        index = position
        view?.findViewById<TextView>(R.id.tvAudioTitle)?.text = audioList[position].mTitle
        view?.findViewById<TextView>(R.id.tvAudioPlay)?.setText(R.string.audio_pause)
        prepared = false
        player = MediaPlayer().apply {
            setAudioStreamType(AudioManager.STREAM_MUSIC)
            setDataSource(audioList[position].audioUrl)
            setOnPreparedListener { prepared = true; it.start() }
            // 播完一条接着播下一条
            setOnCompletionListener { play(index + 1) }
            prepareAsync()
        }
    }

    private fun toggle() {
        val p = player
        if (p == null) {
            play(0)
        } else if (p.isPlaying) {
            p.pause()
            view?.findViewById<TextView>(R.id.tvAudioPlay)?.setText(R.string.audio_play)
        } else {
            if (!prepared) return
            p.start()
            view?.findViewById<TextView>(R.id.tvAudioPlay)?.setText(R.string.audio_pause)
        }
    }

    private fun close() {
        player?.release()
        player = null
        view?.let { (it.parent as? ViewGroup)?.removeView(it) }
        view = null
    }
}
