// Replacement for the CameraView library's JCameraView (com.cjt2325.cameralibrary, not served): a
// camera preview (android.hardware.Camera on a SurfaceView) with a shutter button. A tap takes a
// photo, holding the button records a video with MediaRecorder until it is let go; the results
// go to the JCameraListener, failures to the ErrorListener. The left and right buttons call
// their ClickListeners.
package com.cjt2325.cameralibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cjt2325.cameralibrary.listener.ClickListener;
import com.cjt2325.cameralibrary.listener.ErrorListener;
import com.cjt2325.cameralibrary.listener.JCameraListener;

import java.io.File;
import java.util.List;

/**
 * Unlike the library's view, which adds buttons to switch cameras and toggle the flash and lets a
 * tap on the preview set the focus, this stub opens only the back-facing camera (or camera 0) and
 * keeps it in continuous focus where that is supported. Photos and videos go to JCameraListener as
 * soon as they are ready, whereas the library first shows the result with cancel and confirm
 * buttons and calls the listener only on confirm.
 */
public class JCameraView extends FrameLayout implements SurfaceHolder.Callback {

    private static final int FEATURE_CAPTURE = 1;
    private static final int FEATURE_RECORD = 2;
    /** Both taking photos (tap) and recording videos (hold). */
    public static final int BUTTON_STATE_BOTH = FEATURE_CAPTURE | FEATURE_RECORD;
    private static final long HOLD_TO_RECORD_MS = 500;

    private final SurfaceView surfaceView;
    private final View shutter;
    private final GradientDrawable shutterBackground = new GradientDrawable();
    private final TextView rightButton;
    private String saveVideoPath;
    private int features = BUTTON_STATE_BOTH;
    private int mediaQuality;
    private ErrorListener errorListener;
    private JCameraListener jCameraListener;
    private ClickListener leftClickListener;
    private ClickListener rightClickListener;

    private Camera camera;
    private int cameraOrientation;
    private boolean surfaceReady;
    private boolean resumed;
    private MediaRecorder recorder;
    private String videoFile;
    private boolean busy;
    private final Runnable startRecord = this::startRecord;

    public JCameraView(Context context) {
        this(context, null);
    }

    public JCameraView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public JCameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(Color.BLACK);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        int size = dp(72);
        shutterBackground.setShape(GradientDrawable.OVAL);
        shutterBackground.setColor(Color.WHITE);
        shutter = new View(context);
        shutter.setBackground(shutterBackground);
        LayoutParams shutterParams = new LayoutParams(size, size, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        shutterParams.bottomMargin = dp(40);
        addView(shutter, shutterParams);
        shutter.setOnTouchListener((v, event) -> onShutterTouch(event));

        TextView leftButton = button("返回", Gravity.BOTTOM | Gravity.START);
        leftButton.setOnClickListener(v -> {
            if (leftClickListener != null) {
                leftClickListener.onClick();
            }
        });
        rightButton = button("关闭", Gravity.BOTTOM | Gravity.END);
        rightButton.setVisibility(View.GONE);
        rightButton.setOnClickListener(v -> {
            if (rightClickListener != null) {
                rightClickListener.onClick();
            }
        });
    }

    private TextView button(String text, int gravity) {
        TextView button = new TextView(getContext());
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setTextSize(16);
        button.setPadding(dp(16), dp(16), dp(16), dp(16));
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity);
        params.bottomMargin = dp(52);
        params.leftMargin = dp(32);
        params.rightMargin = dp(32);
        addView(button, params);
        return button;
    }

    private int dp(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /** The folder recorded videos are written to. */
    public void setSaveVideoPath(String saveVideoPath) {
        this.saveVideoPath = saveVideoPath;
    }

    public void setFeatures(int features) {
        this.features = features;
    }

    /** The video bit rate, in bits per second. */
    public void setMediaQuality(int mediaQuality) {
        this.mediaQuality = mediaQuality;
    }

    public void setErrorLisenter(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setJCameraLisenter(JCameraListener jCameraListener) {
        this.jCameraListener = jCameraListener;
    }

    public void setLeftClickListener(ClickListener leftClickListener) {
        this.leftClickListener = leftClickListener;
    }

    public void setRightClickListener(ClickListener rightClickListener) {
        this.rightClickListener = rightClickListener;
        rightButton.setVisibility(rightClickListener == null ? View.GONE : View.VISIBLE);
    }

    /** Opens the camera; call from the activity's onResume. */
    public void onResume() {
        resumed = true;
        openCamera();
    }

    /** Stops any recording and releases the camera; call from the activity's onPause. */
    public void onPause() {
        resumed = false;
        removeCallbacks(startRecord);
        if (recorder != null) {
            stopRecord(false);
        }
        releaseCamera();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        releaseCamera();
    }

    private void openCamera() {
        if (!resumed || !surfaceReady || camera != null) {
            return;
        }
        try {
            int cameraId = 0;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cameraId = i;
                    break;
                }
            }
            Camera.getCameraInfo(cameraId, info);
            camera = Camera.open(cameraId);
            int degrees = displayRotation();
            cameraOrientation = (info.orientation - degrees + 360) % 360;
            camera.setDisplayOrientation(cameraOrientation);
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            Camera.Size preview = bestPreviewSize(parameters.getSupportedPreviewSizes());
            if (preview != null) {
                parameters.setPreviewSize(preview.width, preview.height);
            }
            parameters.setRotation(cameraOrientation);
            camera.setParameters(parameters);
            camera.setPreviewDisplay(surfaceView.getHolder());
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
            releaseCamera();
            if (errorListener != null) {
                errorListener.onError();
            }
        }
    }

    private int displayRotation() {
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /** The largest preview size whose shape is closest to the view's. */
    private Camera.Size bestPreviewSize(List<Camera.Size> sizes) {
        if (getWidth() == 0 || getHeight() == 0) {
            return null;
        }
        boolean rotated = cameraOrientation % 180 != 0;
        float target = rotated ? getHeight() / (float) getWidth() : getWidth() / (float) getHeight();
        Camera.Size best = null;
        for (Camera.Size size : sizes) {
            float diff = Math.abs(size.width / (float) size.height - target);
            if (best == null) {
                best = size;
                continue;
            }
            float bestDiff = Math.abs(best.width / (float) best.height - target);
            if (diff < bestDiff - 0.01f || (Math.abs(diff - bestDiff) <= 0.01f && size.width > best.width)) {
                best = size;
            }
        }
        return best;
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private boolean onShutterTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if ((features & FEATURE_RECORD) != 0) {
                    postDelayed(startRecord, HOLD_TO_RECORD_MS);
                }
                return true;
            case MotionEvent.ACTION_UP:
                removeCallbacks(startRecord);
                if (recorder != null) {
                    stopRecord(true);
                } else if ((features & FEATURE_CAPTURE) != 0) {
                    takePicture();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(startRecord);
                if (recorder != null) {
                    stopRecord(false);
                }
                return true;
        }
        return false;
    }

    private void takePicture() {
        if (camera == null || busy) {
            return;
        }
        busy = true;
        camera.takePicture(null, null, (data, cam) -> {
            busy = false;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap != null && cameraOrientation != 0) {
                // The sensor's image is turned as the preview is, so the photo matches the screen.
                Matrix matrix = new Matrix();
                matrix.postRotate(cameraOrientation);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            cam.startPreview();
            if (jCameraListener != null) {
                jCameraListener.captureSuccess(bitmap);
            }
        });
    }

    private void startRecord() {
        if (camera == null || busy) {
            return;
        }
        File dir = new File(saveVideoPath != null ? saveVideoPath : getContext().getCacheDir().getAbsolutePath());
        dir.mkdirs();
        videoFile = new File(dir, "video_" + System.currentTimeMillis() + ".mp4").getAbsolutePath();
        try {
            camera.unlock();
            recorder = new MediaRecorder();
            recorder.setCamera(camera);
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH));
            if (mediaQuality > 0) {
                recorder.setVideoEncodingBitRate(mediaQuality);
            }
            recorder.setOrientationHint(cameraOrientation);
            recorder.setOutputFile(videoFile);
            recorder.setPreviewDisplay(surfaceView.getHolder().getSurface());
            recorder.prepare();
            recorder.start();
            shutterBackground.setColor(Color.RED);
        } catch (Exception e) {
            // Starting fails when the microphone cannot be used, most often for want of the
            // RECORD_AUDIO permission.
            e.printStackTrace();
            releaseRecorder();
            new File(videoFile).delete();
            if (errorListener != null) {
                errorListener.AudioPermissionError();
            }
        }
    }

    private void stopRecord(boolean deliver) {
        boolean recorded;
        try {
            recorder.stop();
            recorded = true;
        } catch (RuntimeException e) {
            // stop() throws when nothing was recorded (the button was let go at once).
            recorded = false;
        }
        releaseRecorder();
        shutterBackground.setColor(Color.WHITE);
        if (!recorded || !deliver) {
            new File(videoFile).delete();
            return;
        }
        Bitmap firstFrame = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoFile);
            firstFrame = retriever.getFrameAtTime(0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        if (jCameraListener != null) {
            jCameraListener.recordSuccess(videoFile, firstFrame);
        }
    }

    private void releaseRecorder() {
        if (recorder != null) {
            recorder.reset();
            recorder.release();
            recorder = null;
        }
        if (camera != null) {
            try {
                camera.lock();
            } catch (RuntimeException ignored) {
            }
        }
    }
}
