/*
 * Plays audio through CustomMediaPlayer and reports its state to an AudioPlayerListener. load
 * starts asynchronous preparation, whose end arrives as onPrepared, and start then begins
 * playback. While playing, a Wi-Fi lock is held and a main-looper Handler posts progress once a
 * second. An AudioFocusManager listener pauses, resumes or lowers the volume as focus changes.
 * release nulls the player, the lock and the focus manager, so the instance is not used
 * afterwards.
 */
package com.garvefen.common.record;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import com.garvefen.common.voice.AudioFocusManager;
import com.garvefen.common.voice.CustomMediaPlayer;

import java.io.IOException;

public class AudioPlayer implements CustomMediaPlayer.MediaPlayerListener {
    private static final String TAG = "AudioPlayer";
    private static final int TIME_MSG = 0x01;
    private static final int TIME_INVAL = 1000;

    private Context mContext;
    private CustomMediaPlayer mMediaPlayer;
    private WifiManager.WifiLock mWifiLock;
    private AudioFocusManager mAudioFocusManager;
    private AudioPlayerListener listener;
    private boolean isPausedByFocusLossTransient;

    public interface AudioPlayerListener {
        void onStart();

        void onPause();

        void onRelease();

        void onProgress(CustomMediaPlayer.Status status, int currentDuration, int totalDuration);

        void omCompleted(int duration);

        void onLoadSuccess();

        void onError();

        void onPrepared(int duration);
    }

    /**
     * Progress loop: each TIME_MSG reports position and total, then re-posts itself 1000 ms later
     * while the status is STARTED or PAUSED. In any other status the loop ends.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == TIME_MSG) {
                if (getStatus() == CustomMediaPlayer.Status.STARTED || getStatus() == CustomMediaPlayer.Status.PAUSED) {
                    if (listener != null) {
                        listener.onProgress(getStatus(), getCurrentPosition(), getDuration());
                    }
                    sendEmptyMessageDelayed(TIME_MSG, TIME_INVAL);
                }
            }
        }
    };

    /**
     * isPausedByFocusLossTransient marks that focus loss, not the user, paused playback, so a
     * later grant resumes it. The grant clears the flag either way.
     */
    AudioFocusManager.AudioFocusListener audioFocusListener = new AudioFocusManager.AudioFocusListener() {
        @Override
        public void audioFocusGrant() {
            setVolumn(1.0f, 1.0f);
            if (isPausedByFocusLossTransient) {
                resume();
            }
            isPausedByFocusLossTransient = false;
        }

        @Override
        public void audioFocusLoss() {
            // With the flag still false, pause here also abandons focus. audioFocusLossTransient
            // sets the flag first, so its pause keeps focus.
            if (mMediaPlayer != null) {
                pause();
            }
            isPausedByFocusLossTransient = true;
        }

        @Override
        public void audioFocusLossTransient() {
            isPausedByFocusLossTransient = true;
            if (mMediaPlayer != null) {
                pause();
            }
        }

        @Override
        public void audioFocusLossDuck() {
            // Ducking halves the volume on both channels, and audioFocusGrant restores 1.0.
            setVolumn(0.5f, 0.5f);
        }
    };

    public AudioPlayer(Context context) {
        // The application context is kept so the player does not hold a shorter-lived context
        // passed in.
        mContext = context.getApplicationContext();
        isPausedByFocusLossTransient = false;
        mMediaPlayer = new CustomMediaPlayer();
        init();
    }

    public void setListener(AudioPlayerListener listener) {
        this.listener = listener;
    }

    private void init() {
        mMediaPlayer.setWakeMode(mContext, PowerManager.PARTIAL_WAKE_LOCK);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setListener(this);
        // The Wi-Fi lock is created once here, acquired in start, and released in pause, on
        // completion and in release.
        mWifiLock = ((WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, AudioPlayer.class.getSimpleName());
        mAudioFocusManager = new AudioFocusManager(mContext, audioFocusListener);
    }

    public void start() {
        // The status is set to PREPARED whatever it was before, and resume uses this same path for
        // PAUSED playback.
        mMediaPlayer.setmStatus(CustomMediaPlayer.Status.PREPARED);
        mMediaPlayer.start();
        mWifiLock.acquire();
        // Posts the first progress tick at once, and the handler then repeats it every second.
        mHandler.sendEmptyMessage(TIME_MSG);
        if (listener != null) {
            listener.onStart();
        }
    }

    public void load(AudioBean audioBean) {
        try {
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(audioBean.getMUrl());
            // prepareAsync returns before preparation ends, so onLoadSuccess only means the source
            // was accepted. Readiness arrives later through onPrepared. An IOException from
            // setDataSource goes to onError instead.
            mMediaPlayer.prepareAsync();
            if (listener != null) {
                listener.onLoadSuccess();
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onError();
            }
        }
    }

    public void resume() {
        if (getStatus() == CustomMediaPlayer.Status.PAUSED) {
            start();
        }
    }

    public void pause() {
        // Acts only while STARTED. Also releases the wifi lock and gives up audio focus, unless
        // a transient focus loss caused the pause.
        if (getStatus() == CustomMediaPlayer.Status.STARTED) {
            mMediaPlayer.pause();
            // isHeld guards the release so an unheld lock is never released.
            if (mWifiLock.isHeld()) {
                mWifiLock.release();
            }
            if (mAudioFocusManager != null && !isPausedByFocusLossTransient) {
                mAudioFocusManager.abandonAudioFocus();
            }
            if (listener != null) {
                listener.onPause();
            }
        }
    }

    public void release() {
        // Pending ticks are removed first. A second call then returns early because the player is
        // already null.
        mHandler.removeMessages(TIME_MSG);
        if (mMediaPlayer == null) {
            return;
        }
        mMediaPlayer.release();
        mMediaPlayer = null;
        if (mWifiLock.isHeld()) {
            mWifiLock.release();
        }
        mWifiLock = null;
        if (mAudioFocusManager != null) {
            mAudioFocusManager.abandonAudioFocus();
        }
        mAudioFocusManager = null;
        if (listener != null) {
            listener.onRelease();
        }
    }

    public CustomMediaPlayer.Status getStatus() {
        return mMediaPlayer.getmStatus();
    }

    private int getDuration() {
        // Outside STARTED and PAUSED this returns 0 without asking the player.
        if (getStatus() == CustomMediaPlayer.Status.STARTED || getStatus() == CustomMediaPlayer.Status.PAUSED) {
            return mMediaPlayer.getDuration();
        }
        return 0;
    }

    public int getCurrentPosition() {
        if (getStatus() == CustomMediaPlayer.Status.STARTED || getStatus() == CustomMediaPlayer.Status.PAUSED) {
            return mMediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    private void setVolumn(float leftVolumn, float rightVolumn) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(leftVolumn, rightVolumn);
        }
    }

    @Override
    public void onPrepared() {
        if (listener != null) {
            listener.onPrepared(mMediaPlayer.getDuration());
        }
    }

    @Override
    public void omCompleted() {
        // Completion frees the Wi-Fi lock but leaves the player and the focus manager in place.
        if (mWifiLock.isHeld()) {
            mWifiLock.release();
        }
        if (listener != null) {
            listener.omCompleted(mMediaPlayer.getDuration());
        }
    }

    @Override
    public void onError() {
        if (listener != null) {
            listener.onError();
        }
    }
}
