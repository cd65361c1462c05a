package com.garvefen.common.widget.background

import android.content.Context
import androidx.core.content.ContextCompat

/**
 * 渐变色：起止颜色和角度（同shape的android:angle，0从左到右，270从上到下）
 */
class GradientColor(val startColor: Int, val endColor: Int, val angle: Int) {

    class Builder(private val context: Context, color: Int) {
        private var startColor = color
        private var endColor = color
        private var angle = 0

        companion object {
            /**
             * @param color 未设置起止颜色时用的颜色值
             */
            fun with(context: Context, color: Int) = Builder(context, color)
        }

        fun startColor(colorRes: Int) = apply { startColor = ContextCompat.getColor(context, colorRes) }

        fun endColor(colorRes: Int) = apply { endColor = ContextCompat.getColor(context, colorRes) }

        fun angle(angle: Int) = apply { this.angle = angle }

        fun build() = GradientColor(startColor, endColor, angle)
    }
}
