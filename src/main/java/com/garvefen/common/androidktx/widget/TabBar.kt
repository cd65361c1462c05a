package com.garvefen.common.androidktx.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * 底部/顶部标签栏
 */
class TabBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    /**
     * 一个标签：文字，未选中和选中时的图标（0为无）
     */
    data class Tab(val text: String, val normalIconRes: Int = 0, val selectedIconRes: Int = 0)
}
