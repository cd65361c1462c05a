// Replacement for the CameraView library's JCameraListener (com.cjt2325.cameralibrary, not served).
package com.cjt2325.cameralibrary.listener;

import android.graphics.Bitmap;

public interface JCameraListener {

    /** A photo was taken. */
    void captureSuccess(Bitmap bitmap);

    /** A video was recorded to url; firstFrame is its first frame (null if it could not be read). */
    void recordSuccess(String url, Bitmap firstFrame);
}
