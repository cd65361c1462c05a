/*
 * QMUI tab indicator that draws a bar of its own width, centred in the slot the base class
 * reports, instead of spanning the whole slot. The color constructors store the custom width, and
 * the drawable constructors keep the drawable. updateInfo uses the drawable's intrinsic width when
 * a drawable is set, and the stored width otherwise. It then shifts left by half the gap between
 * slot and bar before handing the values to the base class, which does the drawing.
 */
package com.garvefen.common.widget

import android.graphics.Canvas
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.View
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.widget.tab.QMUITabIndicator

class CxydQMUITabIndicator : QMUITabIndicator {
    /**
     * Non-null only for the drawable constructors, and this choice is what updateInfo checks.
     */
    public var mIndicatorDrawable: Drawable? = null
    var rectF: RectF? = null
    /**
     * Defaults to 16dp and is replaced by the color constructors. The drawable constructors leave
     * it at the default.
     */
    private var indicatorWidth: Int = QMUIDisplayHelper.dpToPx(16)//重新QMUITabIndicator的Indicator的宽度

    /*构造函数*/
    constructor(
        indicatorHeight: Int,
        indicatorTop: Boolean,
        isIndicatorWidthFollowContent: Boolean,
        indicatorWidth: Int,
    ) : super(indicatorHeight, indicatorTop, isIndicatorWidthFollowContent) {
        this.indicatorWidth = indicatorWidth
    }

    constructor(
        indicatorHeight: Int,
        indicatorTop: Boolean,
        isIndicatorWidthFollowContent: Boolean,
        indicatorWidth: Int,
        @ColorInt @ColorRes fixedColorAttr: Int,
    ) : super(
        indicatorHeight,
        indicatorTop,
        isIndicatorWidthFollowContent,
        fixedColorAttr
    ) {
        this.indicatorWidth = indicatorWidth
    }

    //Drawable
    constructor(
        drawable: Drawable,
        indicatorTop: Boolean,
        isIndicatorWidthFollowContent: Boolean,
    ) : super(drawable, indicatorTop, isIndicatorWidthFollowContent) {
        this.mIndicatorDrawable = drawable
    }

    constructor(
        drawable: Drawable,
        indicatorTop: Boolean,
        isIndicatorWidthFollowContent: Boolean,
        @ColorInt @ColorRes fixedColorAttr: Int,
    ) : super(
        drawable,
        indicatorTop,
        isIndicatorWidthFollowContent,
        fixedColorAttr
    ) {
        this.mIndicatorDrawable = drawable
    }

    //重写updateInfo方法，指示器动画的实现
    override fun updateInfo(
        left: Int,
        width: Int,
        color: Int,
        offsetPercent: Float,
    ) {
        // Example: with left 100, width 80 and indicatorWidth 40, the bar gets left 120 and width
        // 40, so it spans 120–160 inside the 100–180 slot. If the bar is wider than the slot, the
        // gap is negative and the bar starts left of the slot. Odd gaps lose half a pixel through
        // integer division.
        if (mIndicatorDrawable == null) {
            //当使用color创建对象的时候，使用修改重新QMUITabIndicator
            // 的Indicator的宽度 indicatorWidth ：=width = indicatorWidth
            super.updateInfo(
                left + (width - indicatorWidth) / 2,
                indicatorWidth,
                color,
                offsetPercent
            )
        } else {
            //当使用drawable创建对象的时候，使用drawable的宽度
            // 注意，使用drawable创建对象的时候 indicatorWidth 不生效，
            //因为变化底部的下划线是使用的drawable的宽度
            super.updateInfo(
                left + (width - mIndicatorDrawable!!.intrinsicWidth) / 2,
                mIndicatorDrawable!!.intrinsicWidth, color, offsetPercent
            )
        }
    }

    override fun draw(
        hostView: View,
        canvas: Canvas,
        viewTop: Int,
        viewBottom: Int,
    ) {
        super.draw(hostView, canvas, viewTop, viewBottom)
    }
}
