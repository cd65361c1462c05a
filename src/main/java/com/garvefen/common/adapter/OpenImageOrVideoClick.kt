/*
 * Handles a tap on a media message. A video opens PlayerActivity with the URL under the "url" key.
 * An image opens in an XPopup viewer with iv as its source view.
 */
package com.garvefen.common.adapter

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.util.SmartGlideImageLoader
import com.garvefen.common.act.PlayerActivity
import com.garvefen.common.androidktx.core.toBundle

internal class OpenImageOrVideoClick(
    private val isVideo: Boolean,
    private val url: String,
    private val iv: ImageView
) : Function1<View, Unit> {
    override fun invoke(v: View) {
        // isVideo is fixed when the handler is built, so the branch is decided then, not at tap
        // time.
        if (isVideo) {
            val pairs = arrayOf<Pair<String, Any?>>("url" to url)
            val context = v.context
            val intent = Intent(context, PlayerActivity::class.java)
            if ((intent as Any) !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // The bundle from toBundle is asserted non-null; a null return would throw before the
            // player starts.
            intent.putExtras(pairs.toBundle()!!)
            context.startActivity(intent)
        } else {
            XPopup.Builder(v.context)
                .asImageViewer(iv, url, false, SmartGlideImageLoader())
                .show()
        }
    }
}
