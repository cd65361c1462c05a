/*
 * A centred popup, as wide as the window, that shows one image loaded from url and also finishes
 * its activity when closed. The image is fetched as a bitmap through Glide with a rounded-corner
 * transform and no disk cache. If url is empty, the image view is left as the layout set it.
 */
package com.garvefen.common.widget

import android.app.Activity
import android.graphics.Bitmap
import android.text.TextUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.lxj.xpopup.core.CenterPopupView
import com.lxj.xpopup.util.XPopupUtils
import com.garvefen.common.App
import com.garvefen.common.R
import com.garvefen.common.androidktx.core.click
import com.garvefen.common.util.GlideRoundTransform
import kotlinx.android.synthetic.main.popup_img.view.*

class ImgPopup(val activity: Activity, var url: String) : CenterPopupView(activity) {
    override fun getImplLayoutId(): Int {
        return R.layout.popup_img
    }

    override fun getMaxWidth(): Int {
        return XPopupUtils.getWindowWidth(context)
    }

    override fun onCreate() {
        super.onCreate()
        if (!TextUtils.isEmpty(url)) {
            val transform = GlideRoundTransform(App.context, 7)
            transform.setExceptCorner(false, false, true, true)
            var options = RequestOptions()
                    .transform(transform)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
            Glide.with(App.context).asBitmap().load(url).apply(options).into(object : SimpleTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    iv_img.setImageBitmap(resource)
                }
            })
        }
        // Dismisses the popup first, then finishes the activity unless it is already finishing.
        tv_close.click {
            dismiss()
            if (null != activity && !activity.isFinishing) {
                activity.finish()
            }
        }
    }
}
