package com.garvefen.common.voice;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * MediaPlayer that keeps its own state (Status) and reports prepared, completed and error to one listener.
 */
public class CustomMediaPlayer extends MediaPlayer implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum Status {
        IDLE, INITIALIZED, PREPARED, STARTED, PAUSED, STOPPED, COMPLETED
    }

    public interface MediaPlayerListener {
        void onPrepared();

        void omCompleted();

        void onError();
    }

    private Status mStatus;
    private MediaPlayerListener listener;

    public CustomMediaPlayer() {
        super();
        mStatus = Status.IDLE;
        setOnPreparedListener(this);
        setOnCompletionListener(this);
        setOnErrorListener(this);
    }

    public void setListener(MediaPlayerListener listener) {
        this.listener = listener;
    }

    public Status getmStatus() {
        return mStatus;
    }

    public void setmStatus(Status status) {
        mStatus = status;
    }

    @Override
    public void reset() {
        super.reset();
        mStatus = Status.IDLE;
    }

    @Override
    public void setDataSource(String path) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        super.setDataSource(path);
        mStatus = Status.INITIALIZED;
    }

    @Override
    public void start() {
        super.start();
        mStatus = Status.STARTED;
    }

    @Override
    public void pause() {
        super.pause();
        mStatus = Status.PAUSED;
    }

    @Override
    public void stop() {
        super.stop();
        mStatus = Status.STOPPED;
    }

    @Override
    public void release() {
        super.release();
        mStatus = Status.IDLE;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mStatus = Status.PREPARED;
        if (listener != null) {
            listener.onPrepared();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mStatus = Status.COMPLETED;
        if (listener != null) {
            listener.omCompleted();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // the player must be reset before it is used again
        mStatus = Status.IDLE;
        if (listener != null) {
            listener.onError();
        }
        return true;
    }
}
