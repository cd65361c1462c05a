/*
 * LinearLayout whose background is a rounded solid-colour GradientDrawable from shapeDrawable,
 * without stroke.
 */
package com.garvefen.common.androidktx.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * 背景为纯色形状的LinearLayout
 */
open class ShapeLinearLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    var mSolid = Color.TRANSPARENT
        private set

    /**
     * 圆角（像素）
     */
    var mCorner = 0f

    /**
     * mCorner is read only here, so set it before setSolid; changing it later has no effect until
     * setSolid runs again.
     */
    fun setSolid(color: Int) {
        mSolid = color
        background = shapeDrawable(mSolid, Color.TRANSPARENT, 0, mCorner)
    }
}
