/*
 * Opens a chat attachment on tap. Names with an image suffix show the message content in an in-app
 * XPopup image viewer. Everything else goes to FileOpenUtil with the content, which must be
 * non-null.
 */
package com.garvefen.common.adapter

import android.view.View
import com.garvefen.common.global.FileOpenUtil
import com.garvefen.common.im.bean.ChatMsg
import com.garvefen.common.im.bean.ExtraInfo
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.util.SmartGlideImageLoader
import kotlin.jvm.internal.Ref
import java.util.Locale

internal class OpenFileOrImageLowerCaseClick(
    private val extraInfo: Ref.ObjectRef<ExtraInfo>,
    private val t: ChatMsg
) : Function1<View, Unit> {
    override fun invoke(it: View) {
        // The name is lowercased with the default locale so suffix checks match any case;
        // "SCAN.PNG" becomes "scan.png" and opens in the viewer. A missing file_info gives an
        // empty name, which falls through to the file opener.
        val fileName =
            if (extraInfo.element.file_info == null) "" else extraInfo.element.file_info!!.name
                .lowercase(Locale.getDefault())
        if (fileName.endsWith("jpg") || fileName.endsWith("jpeg") || fileName.endsWith("png") || fileName.endsWith(
                "bmp"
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
