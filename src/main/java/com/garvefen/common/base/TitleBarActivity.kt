/*
 * Base Activity whose layout holds a TitleBar above a body container; subclasses supply only their
 * body layout through getBodyLayout, which initView inflates into flBody before passing the title
 * bar to initBack. Helper methods colour the status bar and title bar or hide the titleDivider
 * view.
 */
package com.garvefen.common.base

import android.view.View
import android.widget.FrameLayout
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat
import com.blankj.utilcode.util.BarUtils
import com.garvefen.common.R
import com.garvefen.common.androidktx.widget.TitleBar

/**
 * 带标题栏的Activity：标题栏（下面一条分隔线）下方放getBodyLayout()的布局，标题栏左边图标返回
 */
abstract class TitleBarActivity : AdaptActivity() {

    override fun getLayoutId(): Int = R.layout.activity_title_bar

    override fun initView() {
        // Passing flBody as root makes View.inflate attach the body to it.
        View.inflate(this, getBodyLayout(), findViewById<FrameLayout>(R.id.flBody))
        initBack(titleBar())
    }

    fun titleBar(): TitleBar = findViewById(R.id.titleBar)

    fun hideTitleDivider() {
        findViewById<View>(R.id.titleDivider).visibility = View.GONE
    }

    /**
     * 状态栏颜色
     */
    fun setStatusBarBg(@ColorRes colorRes: Int) {
        BarUtils.setStatusBarColor(this, ContextCompat.getColor(this, colorRes))
    }

    fun setStatusBarColor(@ColorInt color: Int) {
        BarUtils.setStatusBarColor(this, color)
    }

    fun setTitleBarColor(@ColorInt color: Int) {
        titleBar().setBackgroundColor(color)
    }

    @LayoutRes
    abstract fun getBodyLayout(): Int
}
