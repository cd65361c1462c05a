/*
 * Click handler for one chat media item; isVideo, url and imageView are fixed at construction, so
 * every click takes the same branch.
 */
package com.garvefen.common.im.adapter

import android.view.View
import android.widget.ImageView
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.util.SmartGlideImageLoader
import com.garvefen.common.act.PlayerActivity
import com.garvefen.common.androidktx.core.startActivity

/**
 * Videos open PlayerActivity by URL, and images open in a viewer anchored to imageView.
 */
internal class ImageClick(
    private val isVideo: Boolean,
    private val url: String,
    private val imageView: ImageView
) : (View) -> Unit {
    override fun invoke(it: View) {
        if (isVideo) {
            // The URL goes in the "url" extra, and the activity is started from the clicked view's
            // context.
            it.context.startActivity<PlayerActivity>("url" to url)
        } else {
            XPopup.Builder(it.context)
                .asImageViewer(imageView, url, false, SmartGlideImageLoader()).show()
        }
    }
}
