// Replacement for the CameraView library's ErrorListener (com.cjt2325.cameralibrary, not served).
package com.cjt2325.cameralibrary.listener;

public interface ErrorListener {

    /** The camera could not be opened or used. */
    void onError();

    /** Recording could not start, as happens when the microphone permission is missing. */
    void AudioPermissionError();
}
