/*
 * Opens a file message on tap. Names ending in jpg, jpeg, png or bmp, checked after lower-casing,
 * show msg.content in an XPopup image viewer. All other names go to FileOpenUtil.openFile.
 */
package com.garvefen.common.im.adapter

import android.view.View
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.util.SmartGlideImageLoader
import com.garvefen.common.global.FileOpenUtil
import com.garvefen.common.im.bean.ChatMsg
import com.garvefen.common.im.bean.ExtraInfo
import java.util.Locale

internal class LeftFileClick(
    private val extraInfo: ExtraInfo?,
    private val msg: ChatMsg
) : (View) -> Unit {
    override fun invoke(it: View) {
        // A missing extraInfo or name gives an empty string, which matches no ending, so the file
        // branch runs and needs msg.content to be non-null.
        val fileName = extraInfo?.file_info?.name?.lowercase(Locale.getDefault()) ?: ""

        val isImage = fileName.endsWith("jpg")
                || fileName.endsWith("jpeg")
                || fileName.endsWith("png")
                || fileName.endsWith("bmp")

        if (isImage) {
            XPopup.Builder(it.context)
                .asImageViewer(null, msg.content, false, SmartGlideImageLoader()).show()
        } else {
            FileOpenUtil.openFile(it.context, msg.content!!, "")
        }
    }
}
