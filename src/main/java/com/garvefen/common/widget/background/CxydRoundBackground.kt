package com.garvefen.common.widget.background

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.view.View
import androidx.core.content.ContextCompat

/**
 * 给View设置圆角背景：填充色、边框、渐变色；圆角、边框宽度单位为dp（strokeWithPx为px），颜色为资源id
 */
class CxydRoundBackground private constructor(private val context: Context) {

    companion object {
        fun with(context: Context) = CxydRoundBackground(context)
    }

    private val drawable = HalfHeightDrawable()

    /**
     * 四个角同一圆角
     */
    fun corner(radius: Int) = corner(radius, radius, radius, radius)

    /**
     * 左上、右上、左下、右下的圆角
     */
    fun corner(leftTop: Int, rightTop: Int, leftBottom: Int, rightBottom: Int) = apply {
        val lt = dp(leftTop.toFloat())
        val rt = dp(rightTop.toFloat())
        val lb = dp(leftBottom.toFloat())
        val rb = dp(rightBottom.toFloat())
        drawable.cornerRadii = floatArrayOf(lt, lt, rt, rt, rb, rb, lb, lb)
    }

    /**
     * 圆角为高度的一半
     */
    fun isRadiusHalfHeight(halfHeight: Boolean) = apply { drawable.halfHeight = halfHeight }

    fun solid(colorRes: Int) = apply { drawable.setColor(ContextCompat.getColor(context, colorRes)) }

    fun stroke(widthDp: Int, colorRes: Int) = strokeWithPx(dp(widthDp.toFloat()).toInt(), colorRes)

    fun strokeWithPx(widthPx: Int, colorRes: Int) = apply {
        drawable.setStroke(widthPx, ContextCompat.getColor(context, colorRes))
    }

    fun gradient(gradientColor: GradientColor) = apply {
        drawable.orientation = when (((gradientColor.angle % 360) + 360) % 360) {
            45 -> GradientDrawable.Orientation.BL_TR
            90 -> GradientDrawable.Orientation.BOTTOM_TOP
            135 -> GradientDrawable.Orientation.BR_TL
            180 -> GradientDrawable.Orientation.RIGHT_LEFT
            225 -> GradientDrawable.Orientation.TR_BL
            270 -> GradientDrawable.Orientation.TOP_BOTTOM
            315 -> GradientDrawable.Orientation.TL_BR
            else -> GradientDrawable.Orientation.LEFT_RIGHT
        }
        drawable.colors = intArrayOf(gradientColor.startColor, gradientColor.endColor)
    }

    fun into(view: View) {
        view.background = drawable
    }

    private fun dp(value: Float) = value * context.resources.displayMetrics.density

    private class HalfHeightDrawable : GradientDrawable() {
        var halfHeight = false

        override fun onBoundsChange(r: Rect) {
            super.onBoundsChange(r)
            if (halfHeight) cornerRadius = r.height() / 2f
        }
    }
}
