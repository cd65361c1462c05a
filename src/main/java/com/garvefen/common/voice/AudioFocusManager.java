/*
 * Maps AudioManager focus changes onto the four listener calls: gain to audioFocusGrant, loss to
 * audioFocusLoss, transient loss to audioFocusLossTransient, and duckable transient loss to
 * audioFocusLossDuck.
 */
package com.garvefen.common.voice;

import android.content.Context;
import android.media.AudioManager;

/**
 * Passes audio focus changes to an AudioFocusListener; abandonAudioFocus gives the focus up.
 */
public class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener {

    public interface AudioFocusListener {
        void audioFocusGrant();

        void audioFocusLoss();

        void audioFocusLossTransient();

        void audioFocusLossDuck();
    }

    private final AudioManager audioManager;
    private final AudioFocusListener listener;

    public AudioFocusManager(Context context, AudioFocusListener listener) {
        // The AudioManager is fetched once here and reused by abandonAudioFocus.
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    public void abandonAudioFocus() {
        // Focus is abandoned per listener object, so passing this drops the focus held for this
        // instance.
        audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                listener.audioFocusGrant();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                listener.audioFocusLoss();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                listener.audioFocusLossTransient();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                listener.audioFocusLossDuck();
                break;
            // Other codes, such as AUDIOFOCUS_GAIN_TRANSIENT, reach no listener call.
            default:
                break;
        }
    }
}
