/*
 * Records microphone audio in AMR narrowband format and encoding through MediaRecorder, using one
 * shared instance. startRecord chooses a timestamped path and starts the recorder. A main-looper
 * Handler then drives two self-reposting Runnables: one sends the input level every 100 ms, and
 * one counts seconds and calls stopRecord at the limit. Stopping cancels both, releases the
 * recorder and notifies the Callback. getDuration measures the finished file with a MediaPlayer.
 */
package com.garvefen.common.record;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class AmrAudioRecorder {
    private static final String TAG = "AmrAudioRecorder";

    private boolean Recoding = false;
    private static AmrAudioRecorder sInstance = new AmrAudioRecorder();

    public static AmrAudioRecorder getInstance() {
        return sInstance;
    }

    private static String CURRENT_RECORD_FILE = TUIConfig.getRecordDir() + "auto_";
    private static int MAGIC_NUMBER = 500;
    private static int MIN_RECORD_DURATION = 1000;

    private String mAudioRecordPath;
    private MediaRecorder mRecorder;
    private boolean mIsCallkitRecorder;
    private int maxRecordTime = 300;
    private Callback mRecordCallback;
    private int currentTime;

    private Runnable mUpdateMicStatusTimer = () -> updateMicStatus();
    private Runnable mUpdateRecordTimeTimer = () -> updateRecordTime();
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private AmrAudioRecorder() {
    }

    public interface Callback {
        void onCompletion(Boolean success);
        void onSecondChange(int second);
        void onVoiceDb(double db);
    }

    public void setRecordListener(Callback listener) {
        mRecordCallback = listener;
    }

    /**
     * time is the limit in seconds checked by updateRecordTime. A new path is built on each call,
     * so getPath and getDuration describe the most recent recording.
     */
    public void startRecord(int time) {
        maxRecordTime = time;
        mAudioRecordPath = CURRENT_RECORD_FILE + System.currentTimeMillis() + ".m4a";
        startSystemRecorder();
    }

    private void startSystemRecorder() {
        mIsCallkitRecorder = false;
        try {
            // MediaRecorder requires source, then output format, then file and encoder, then
            // prepare before start. A failure at any step goes to the catch.
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mRecorder.setOutputFile(mAudioRecordPath);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.prepare();
            mRecorder.start();
            // Drops any ticks still queued from a previous recording, so they do not run next to
            // the loops started below.
            mHandler.removeCallbacksAndMessages(null);
            Recoding = true;
            currentTime = 0;
            updateMicStatus();
            updateRecordTime();
        } catch (Exception e) {
            // A failed start releases whatever recorder was created and reports
            // onCompletion(false).
            stopInternalRecord();
            onRecordCompleted(false);
        }
    }

    public void stopRecord() {
        if (mIsCallkitRecorder) {
            stopCallkitRecord();
        } else {
            stopMediaRecord();
        }
    }

    private void stopCallkitRecord() {
        mHandler.removeCallbacksAndMessages(null);
    }

    private void stopMediaRecord() {
        stopInternalRecord();
        onRecordCompleted(true);
    }

    private void stopInternalRecord() {
        Recoding = false;
        // Both timers stop here, since each only keeps running by posting itself again on this
        // handler.
        mHandler.removeCallbacksAndMessages(null);
        if (null == mRecorder) {
            return;
        }
        mRecorder.release();
        mRecorder = null;
    }

    public boolean isRecoding() {
        return Recoding;
    }

    private void onRecordCompleted(boolean success) {
        if (null != mRecordCallback) {
            mRecordCallback.onCompletion(success);
        }

        if (!mIsCallkitRecorder) {
            if (null != mRecorder) {
                mRecorder = null;
            }
        }
    }

    public String getPath() {
        return mAudioRecordPath;
    }

    public int getDuration() {
        if (TextUtils.isEmpty(mAudioRecordPath)) return 0;
        int duration = 0;
        MediaPlayer mMediaPlayer = null;
        try {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(mAudioRecordPath);
            mMediaPlayer.prepare();
            duration = mMediaPlayer.getDuration();
            mMediaPlayer.release();
            // For example, 1500 ms read from the file returns 2000, while 700 ms returns 0. Any
            // exception while opening the file also yields 0.
            if (duration >= MIN_RECORD_DURATION) {
                // 达到最小时长时补上MAGIC_NUMBER毫秒，否则视为无效录音
                duration += MAGIC_NUMBER;
            } else {
                duration = 0;
            }
        } catch (Exception e) {
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
            }
            duration = 0;
        }
        return duration >= 0 ? duration : 0;
    }

    private void updateMicStatus() {
        if (mRecorder != null) {
            // Amplitude converted to dB against 1: an amplitude of 100 gives 20 * log10(100) = 40
            // dB, and an amplitude of 0 or 1 stays at 0.
            double ratio = (double) mRecorder.getMaxAmplitude()/1;
            double db = 0;
            if (ratio > 1) {
                db = 20 * Math.log10(ratio);
            }
            if (null != mRecordCallback) {
                mRecordCallback.onVoiceDb(db);
            }
            mHandler.postDelayed(mUpdateMicStatusTimer, 100);
        }
    }

    private void updateRecordTime() {
        if (mRecorder != null) {
            // With a limit of 2, ticks report 1000 and then 2000 one second apart. The following
            // tick sees currentTime equal to the limit and calls stopRecord. Values given to
            // onSecondChange are milliseconds.
            if (currentTime < maxRecordTime) {
                currentTime++;
                mHandler.postDelayed(mUpdateRecordTimeTimer, 1000);
                if (null != mRecordCallback) {
                    mRecordCallback.onSecondChange(currentTime * 1000);
                }
            } else {
                stopRecord();
            }
        }
    }

    public void removeRecordListener() {
        mRecordCallback = null;
    }

}
