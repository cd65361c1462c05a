package com.garvefen.common.record

import android.content.Context
import java.io.File

/**
 * Folders of the audio recorders (AmrAudioRecorder, AccAudioRecorder): set up by App.onCreate
 * before any recorder class loads.
 */
object TUIConfig {
    private var recordDir = ""

    @JvmStatic
    fun init(context: Context) {
        val dir = File(context.filesDir, "record")
        if (!dir.exists()) dir.mkdirs()
        recordDir = dir.absolutePath + File.separator
    }

    // the recorders append their file names to this path
    @JvmStatic
    fun getRecordDir(): String = recordDir
}
