/*
 * TextView with a GradientDrawable background from a fill colour, an optional stroke and a corner
 * radius. Setting mSolid or mStroke rebuilds the background at once, while mStrokeWidth and
 * mCorner take effect only on the next such set. shapeDrawable is also used by ShapeLinearLayout.
 */
package com.garvefen.common.androidktx.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * 背景为纯色+描边形状的TextView
 */
open class ShapeTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    /**
     * 填充色
     */
    var mSolid = Color.TRANSPARENT
        /**
         * Renamed on the JVM so the setter does not clash with setMSolid, which has the same
         * signature; mStroke's setter is renamed for setMStroke likewise.
         */
        @JvmName("updateSolid") set(value) {
            field = value
            applyShape()
        }

    /**
     * 描边色，宽度为mStrokeWidth像素
     */
    var mStroke = Color.TRANSPARENT
        @JvmName("updateStroke") set(value) {
            field = value
            applyShape()
        }

    /**
     * Density plus 0.5, truncated, e.g. 3 px at density 2.5.
     */
    var mStrokeWidth = (resources.displayMetrics.density + 0.5f).toInt()

    /**
     * 圆角（像素）
     */
    var mCorner = 0f

    fun setMSolid(color: Int) {
        mSolid = color
    }

    fun setMStroke(color: Int) {
        mStroke = color
    }

    fun setup(solid: Int = mSolid, stroke: Int = mStroke) {
        mSolid = solid
        mStroke = stroke
    }

    private fun applyShape() {
        background = shapeDrawable(mSolid, mStroke, mStrokeWidth, mCorner)
    }
}

internal fun shapeDrawable(solid: Int, stroke: Int, strokeWidth: Int, corner: Float) = GradientDrawable().apply {
    setColor(solid)
    // A transparent stroke colour means no stroke at all, so the width is ignored.
    if (stroke != Color.TRANSPARENT) setStroke(strokeWidth, stroke)
    cornerRadius = corner
}
