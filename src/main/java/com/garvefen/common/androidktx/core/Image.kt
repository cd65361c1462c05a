/*
 * Glide-based image loading. ImageView.load folds many alias parameters into one placeholder, one
 * error image and one transformation list, then issues a single Glide request into the view.
 * GlideImageLoader serves an XPopup image viewer by loading into its views and downloading files.
 */
package com.garvefen.common.androidktx.core

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.lxj.xpopup.interfaces.XPopupImageLoader
import java.io.File

/**
 * 用Glide加载图片（url、文件、资源id等）。
 * placeholder/default/placeHolder为占位图，error/errorRes为失败图；isCircle/circle/isCircleCrop裁成圆形；
 * roundRadius及radius、corner、cornerRadius、cornerSize、roundRadiusDp、roundingRadius、cornerDpRadius、roundSize、roundSizePx、corners为圆角（像素）；
 * isCenterCrop/centerCrop居中裁剪；isCrossFade渐显。
 */
fun ImageView.load(
    url: Any?,
    placeholder: Int = 0,
    error: Int = 0,
    isCircle: Boolean = false,
    isCenterCrop: Boolean = false,
    roundRadius: Int = 0,
    isCrossFade: Boolean = false,
    default: Int = 0,
    circle: Boolean = false,
    centerCrop: Boolean = false,
    radius: Int = 0,
    corner: Int = 0,
    cornerRadius: Int = 0,
    cornerSize: Int = 0,
    roundRadiusDp: Int = 0,
    roundingRadius: Int = 0,
    cornerDpRadius: Int = 0,
    isCircleCrop: Boolean = false,
    placeHolder: Int = 0,
    errorRes: Int = 0,
    roundSize: Int = 0,
    roundSizePx: Int = 0,
    corners: Int = 0
) {
    // The first non-zero of placeholder, default and placeHolder wins, in that order. For example,
    // placeholder=0, default=A, placeHolder=B uses A.
    val placeholderId = listOf(placeholder, default, placeHolder).firstOrNull { it != 0 } ?: 0
    // The first positive radius among the aliases wins, in list order; zero and negative values
    // are skipped.
    val cornerPx = listOf(roundRadius, radius, corner, cornerRadius, cornerSize, roundRadiusDp, roundingRadius, cornerDpRadius, roundSize, roundSizePx, corners)
        .firstOrNull { it > 0 } ?: 0
    val transforms = arrayListOf<Transformation<android.graphics.Bitmap>>()
    if (isCenterCrop || centerCrop) transforms.add(CenterCrop())
    // Circle cropping takes precedence over corners: with circle=true and radius=8 only CircleCrop
    // is added. CenterCrop goes in first so cropping happens before rounding; isCenterCrop with
    // radius=8 gives [CenterCrop, RoundedCorners(8)].
    if (isCircle || circle || isCircleCrop) transforms.add(CircleCrop())
    else if (cornerPx > 0) transforms.add(RoundedCorners(cornerPx))
    var options = RequestOptions()
    if (placeholderId != 0) options = options.placeholder(placeholderId)
    // error is used over errorRes when both are set.
    val errorId = if (error != 0) error else errorRes
    if (errorId != 0) options = options.error(errorId)
    if (transforms.isNotEmpty()) options = options.transform(*transforms.toTypedArray())
    val request = Glide.with(this).load(url).apply(options)
    if (isCrossFade) request.transition(DrawableTransitionOptions.withCrossFade())
    request.into(this)
}

/**
 * 大图浏览用的图片加载器
 */
class GlideImageLoader : XPopupImageLoader {
    override fun loadImage(position: Int, uri: Any, imageView: ImageView) {
        Glide.with(imageView).load(uri).into(imageView)
    }

    override fun getImageFile(context: Context, uri: Any): File? =
        try {
            // Blocks the calling thread until the download finishes; any exception is printed and
            // yields null.
            Glide.with(context).downloadOnly().load(uri).submit().get()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
}
