/*
 * Download directory set by init, under external app storage or internal files when that is
 * unavailable; reading it before init throws.
 */
package com.garvefen.common.androidktx.util

import android.content.Context
import java.io.File

/**
 * 应用的文件目录，init后可用
 */
object DirManager {

    /**
     * 下载文件的目录
     */
    lateinit var downloadDir: File

    fun init(context: Context) {
        val root = context.getExternalFilesDir(null) ?: context.filesDir
        downloadDir = File(root, "download").apply { mkdirs() }
    }
}
