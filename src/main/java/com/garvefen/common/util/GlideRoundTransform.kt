/*
 * Glide runs transform to paint the bitmap through a rounded-rect path, and updateDiskCacheKey
 * keeps results with a different radius or different square corners apart in the cache.
 */
package com.garvefen.common.util

import android.content.Context
import android.graphics.*
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest

/** Rounds an image's corners by [dp]; the corners set with [setExceptCorner] stay square. */
class GlideRoundTransform(context: Context, dp: Int) : BitmapTransformation() {
    private val radius = DensityUtil.dip2px(context, dp.toFloat()).toFloat()
    private var except = BooleanArray(4)

    fun setExceptCorner(leftTop: Boolean, rightTop: Boolean, leftBottom: Boolean, rightBottom: Boolean) {
        except = booleanArrayOf(leftTop, rightTop, leftBottom, rightBottom)
    }

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val w = toTransform.width.toFloat()
        val h = toTransform.height.toFloat()
        // The result keeps the source size; outWidth and outHeight are not used.
        val out = pool.get(toTransform.width, toTransform.height, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { shader = BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP) }
        // Two radii per corner, so index it/2 maps entries 0-1, 2-3, 4-5 and 6-7 to leftTop,
        // rightTop, leftBottom and rightBottom.
        val radii = FloatArray(8) { if (except[it / 2]) 0f else radius }
        // addRoundRect takes corners clockwise from top-left, so rightBottom (6-7) is placed
        // before leftBottom (4-5).
        val path = Path().apply { addRoundRect(RectF(0f, 0f, w, h), floatArrayOf(radii[0], radii[1], radii[2], radii[3], radii[6], radii[7], radii[4], radii[5]), Path.Direction.CW) }
        Canvas(out).drawPath(path, paint)
        return out
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update("GlideRoundTransform$radius${except.joinToString()}".toByteArray())
    }
}
