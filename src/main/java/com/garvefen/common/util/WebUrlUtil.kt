/*
 * Appends a tBarHeight query parameter, the status bar height in dp plus titleHeight, to a URL.
 */
package com.garvefen.common.util

import android.content.Context

import com.blankj.utilcode.util.SizeUtils

class WebUrlUtil {
    companion object {
        /**
         * 处理url, 添加距离顶部高度tBarHeight
         */
        fun handlerUrl(mContext: Context, redirectValue: String?, titleHeight: Int = 0): String? {
            if (redirectValue == null) return null
            var barHeight: Int
            try {
                barHeight = AppUtils.getStatusBarHeight(mContext)
            } catch (e: Exception) {
                e.printStackTrace()
                barHeight = 0
            }

            // A failed lookup (0) or any bar under 44dp falls back to 44; otherwise the pixel
            // height is converted to dp.
            if (barHeight < SizeUtils.dp2px(44f)) {
                barHeight = 44
            } else {
                barHeight = DensityUtil.px2dip(mContext, barHeight.toFloat())
            }


            // With barHeight 44 and titleHeight 0, a trailing ? gets tBarHeight=44, an existing
            // query gets &tBarHeight=44, otherwise ?tBarHeight=44.
            return if (redirectValue.endsWith("?")) {
                redirectValue + "tBarHeight=" + (barHeight!! + titleHeight!!)
            } else if (redirectValue.contains("?")) {
                redirectValue + "&tBarHeight=" + (barHeight!! + titleHeight!!)
            } else {
                redirectValue + "?tBarHeight=" + (barHeight!! + titleHeight!!)
            }
        }
    }
}
