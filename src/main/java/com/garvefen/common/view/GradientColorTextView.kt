/*
 * The text gradient is rebuilt on every size change, so it always spans the current width.
 */
package com.garvefen.common.view

import android.content.Context
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * 渐变色文字（会员卡上的姓名、卡名）：文字从左到右由浅金色渐变到深金色
 */
open class GradientColorTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    /**
     * Open so subclasses can swap colours; they are first read in onSizeChanged, after
     * construction, so overrides take effect.
     */
    open val startColor = Color.parseColor("#FFF3D9")
    open val endColor = Color.parseColor("#E2B36B")

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        paint.shader = LinearGradient(0f, 0f, w.toFloat(), 0f, startColor, endColor, Shader.TileMode.CLAMP)
    }
}
