/*
 * Keeps the parent's width-based gradient and changes only its colours.
 */
package com.garvefen.common.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet

/**
 * 渐变色文字（会员卡号）：颜色比GradientColorTextView更深
 */
class GradientColorTextViewTwo @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : GradientColorTextView(context, attrs, defStyleAttr) {

    /**
     * The parent reads these in onSizeChanged, after this class is initialised, so they are the
     * colours drawn.
     */
    override val startColor = Color.parseColor("#E9C98F")
    override val endColor = Color.parseColor("#B8853A")
}
