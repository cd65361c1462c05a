/*
 * Copies text to the system clipboard as a plain-text clip labelled with the app's package name,
 * replacing the current clip.
 */
package com.garvefen.common.global

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import com.garvefen.common.App

/**
 * 剪贴板
 */
object ClipboardUtils {

    /**
     * 复制文字到剪贴板
     */
    fun copyText(text: CharSequence?) {
        val cm = App.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText(App.context.packageName, text))
    }
}
