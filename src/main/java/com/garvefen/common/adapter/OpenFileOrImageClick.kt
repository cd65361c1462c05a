package com.garvefen.common.adapter

import android.view.View
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.util.SmartGlideImageLoader
import com.garvefen.common.global.FileOpenUtil
import com.garvefen.common.im.bean.ChatMsg
import com.garvefen.common.im.bean.ExtraInfo
import kotlin.jvm.internal.Ref

/**
 * Shows image attachments in a viewer and opens any other file with FileOpenUtil.
 */
internal class OpenFileOrImageClick(
    private val extraInfo: Ref.ObjectRef<ExtraInfo>
,
    private val t: ChatMsg
) : Function1<View, Unit> {
    override fun invoke(it: View) {
        val fileName = if (extraInfo.element.file_info == null) "" else extraInfo.element.file_info!!.name
        // The suffix match ignores case, so "a.JPG" opens in the viewer. A missing file_info
        // gives an empty name, which opens as a file.
        if (fileName.endsWith("jpg", ignoreCase = true) || fileName.endsWith("jpeg", ignoreCase = true) || fileName.endsWith("png", ignoreCase = true) || fileName.endsWith(
                "bmp", ignoreCase = true
            )
        ) {
            XPopup.Builder(it.context)
                .asImageViewer(null, t.content, false, SmartGlideImageLoader())
                .show()
        } else {
            FileOpenUtil.openFile(it.context, t.content!!, "")
        }
    }
}
