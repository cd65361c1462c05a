/*
 * Shows a camera view that takes a photo or records a video and hands the result to other screens
 * over LiveEventBus. A photo is written as a PNG to the app's external "temp" folder and
 * compressed with Luban. The compressed path is posted under TypeUpload or "ActionCaptureImage",
 * chosen by the "type" extra. A video is read for its duration, and its path and duration are
 * posted together under "ActionVideo". The activity finishes after each post and when either side
 * button is tapped, and it passes onResume and onPause on to the camera view.
 */
package com.garvefen.common.act

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.text.TextUtils
import android.view.Gravity
import com.blankj.utilcode.util.ToastUtils
import com.cjt2325.cameralibrary.JCameraView
import com.cjt2325.cameralibrary.listener.ErrorListener
import com.cjt2325.cameralibrary.listener.JCameraListener
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garvefen.common.R
import com.garvefen.common.base.AdaptActivity
import java.io.File
import kotlinx.android.synthetic.main.activity_camera.*
import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener

class CameraActivity : AdaptActivity() {
    /**
     * Holds the "type" extra, or an empty string when it is missing; any value other than
     * TypeUpload sends photos to "ActionCaptureImage".
     */
    var type = ""

    companion object{
        /**
         * Serves both as the expected "type" extra value and as the event key that receives the
         * compressed photo path.
         */
        const val TypeUpload = "TypeUpload"
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_camera
    }

    override fun initData() {
        type = intent.getStringExtra("type") ?: ""
    }

    override fun initView() {
        try {
            // If getExternalFilesDir returns null, the !! throws and the catch below only prints
            // the trace, so the camera is left without listeners.
            val videoStorage = getExternalFilesDir("video")!!.absolutePath
            val tempPath = getExternalFilesDir("temp")!!.absolutePath
            var file = File(videoStorage)
            if (!file.exists()) {
                file.mkdirs()
            }
            file = File(tempPath)
            if (!file.exists()) {
                file.mkdirs()
            }

            jCameraView.setSaveVideoPath(videoStorage)
            jCameraView.setFeatures(JCameraView.BUTTON_STATE_BOTH)
            jCameraView.setMediaQuality(1200000)
            jCameraView.setErrorLisenter(object : ErrorListener {
                override fun onError() {
                }
                override fun AudioPermissionError() {
                    ToastUtils.make().setGravity(Gravity.CENTER, 0, 0)
                        .show("录制权限获取失败，无法使用功能")
                }
            })


            jCameraView.setJCameraLisenter(object : JCameraListener {
                override fun captureSuccess(bitmap: Bitmap?) {
                    // The file name is the current time in milliseconds, so captures taken at
                    // different times do not overwrite each other.
                    val file1 = File(tempPath, "${System.currentTimeMillis()}.png")
                    if (!file1.exists()) {
                        file1.createNewFile()
                    }
                    // use closes the stream even if compress throws; a null bitmap leaves an empty
                    // file behind.
                    file1.outputStream().use { bitmap?.compress(Bitmap.CompressFormat.PNG, 100, it) }

                    Luban.with(this@CameraActivity)
                        .load(file1)
                        .ignoreBy(100)
                        .setTargetDir(tempPath)
                        .setCompressListener(object : OnCompressListener {
                            override fun onSuccess(index: Int, file: File) {
                                if (TextUtils.equals(TypeUpload, type)) {
                                    LiveEventBus.get<Any>(TypeUpload).post(file.absolutePath)
                                } else {
                                    LiveEventBus.get<Any>("ActionCaptureImage").post(file.absolutePath)
                                }
                                // The uncompressed PNG is deleted only on success; Luban writes
                                // its output as a separate file in tempPath.
                                file1.delete()
                                finish()
                            }

                            override fun onError(index: Int, e: Throwable) {

                            }

                            override fun onStart() {
                            }

                        }).launch()
                }

                override fun recordSuccess(url: String, firstFrame: Bitmap?) {
                    val mmr = MediaMetadataRetriever()
                    // The finally block releases the retriever even when setDataSource throws; the
                    // duration is a string in milliseconds and may be null.
                    val duration = try {
                        mmr.setDataSource(url)
                        mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    } finally {
                        mmr.release()
                    }
                    LiveEventBus.get<Any>("ActionVideo").post(mapOf("path" to url, "duration" to duration))
                    finish()
                }
            })
            // Both side buttons simply close the screen without posting anything.
            jCameraView.setLeftClickListener {
                finish()
            }

            jCameraView.setRightClickListener {
                finish()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()
        // Forwarding the lifecycle lets the camera view open and release the camera together with
        // the activity.
        jCameraView.onResume()
    }

    override fun onPause() {
        super.onPause()
        jCameraView.onPause()
    }

}
