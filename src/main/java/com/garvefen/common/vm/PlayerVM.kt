/*
 * Plays one audio URL at a time through a single MediaPlayer and publishes Idle or Playing to
 * state. play releases any existing player first, then prepares a new one asynchronously; Playing
 * is posted only once preparation finishes, and Idle on completion.
 */
package com.garvefen.common.vm

import android.media.AudioManager
import android.media.MediaPlayer
import androidx.lifecycle.ViewModel
import com.garvefen.common.androidktx.livedata.StateLiveData

object PlayerVM : ViewModel() {
    val state = StateLiveData<PlayState>()
    init {
        state.setValue(PlayState.Idle)
    }

    var mUrl = ""

    var mediaPlayer: MediaPlayer? = null

    fun play(url: String){
        mediaPlayer?.run {
            if (isPlaying) {
                stop()
            }
            release()
            mediaPlayer = null
            state.postValueAndSuccess(PlayState.Idle)
            // Calling play again with the current URL acts as a toggle: the old player is already
            // released, so it clears mUrl and returns without restarting.
            if (url == mUrl){
                mUrl = ""
                return
            }
        }
        playInternal(url)
    }

    private fun playInternal(url: String) {
        mUrl = url
        mediaPlayer = MediaPlayer()
        mediaPlayer?.apply {
            setAudioStreamType(AudioManager.STREAM_MUSIC)
            setDataSource(mUrl)
            //音频准备就绪
            setOnPreparedListener {
                mediaPlayer?.start()
                state.postValueAndSuccess(PlayState.Playing)
            }
            setOnCompletionListener {
                state.postValueAndSuccess(PlayState.Idle)
            }
            prepareAsync()
        }
    }

    fun stop() {
        mediaPlayer?.stop()
        mUrl = ""
        state.postValueAndSuccess(PlayState.Idle)
    }

    fun reset() {
        // Besides stopping, this releases and drops the player so the next play builds a new one.
        stop()
        mediaPlayer?.release()
        mediaPlayer = null
    }
}
