/*
 * Horizontal row that creates its four children in code: left icon, left text, right text and
 * right icon, centred vertically. The right text takes all space left over and aligns its text to
 * the end, which pushes the right icon to the far edge. setup changes only the parts it is given
 * and returns the layout for chaining; the getters expose the children for other styling.
 */
package com.garvefen.common.androidktx.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * 一行设置项：左图标、左文字，右边的文字和图标
 */
class SuperLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val leftImage = ImageView(context)
    private val leftText = TextView(context)
    private val rightText = TextView(context)
    private val rightImage = ImageView(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        leftText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        leftText.setTextColor(Color.BLACK)
        rightText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        rightText.setTextColor(Color.GRAY)
        rightText.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        addView(leftImage, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(leftText, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        // Width 0 with weight 1 makes this view fill the gap between the left text and the right
        // icon.
        addView(rightText, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(rightImage, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    fun leftImageView() = leftImage

    fun leftTextView() = leftText

    fun rightTextView() = rightText

    fun rightImageView() = rightImage

    /**
     * 设置图标和文字；图标为0、文字为null的项不变。右边文字也可以用tvValue或right_desc传入，右图标也可以用rightIconRes
     */
    fun setup(
        leftImageRes: Int = 0,
        leftText: CharSequence? = null,
        rightText: CharSequence? = null,
        rightImageRes: Int = 0,
        tvValue: CharSequence? = null,
        right_desc: CharSequence? = null,
        rightIconRes: Int = 0
    ): SuperLayout {
        if (leftImageRes != 0) leftImage.setImageResource(leftImageRes)
        // The first non-null of rightText, tvValue and right_desc is used on the next line; an
        // empty string still clears the text.
        if (leftText != null) this.leftText.text = leftText
        (rightText ?: tvValue ?: right_desc)?.let { this.rightText.text = it }
        (if (rightImageRes != 0) rightImageRes else rightIconRes).takeIf { it != 0 }?.let { rightImage.setImageResource(it) }
        return this
    }
}
