/*
 * Time formatting and calendar-day arithmetic, all in the device's default time zone and locale.
 */
package com.garvefen.common.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object TimeUtil {

    /**
     * 秒数显示为 分:秒，如65为01:05
     */
    fun formatSecond(second: Int): String {
        // Minutes are not folded into hours: 3725 gives 62:05.
        return String.format(Locale.getDefault(), "%02d:%02d", second / 60, second % 60)
    }

    /**
     * 聊天时间：今天显示时:分，今年显示月-日 时:分，更早显示年-月-日 时:分
     */
    fun getDate(millis: Long): String {
        val now = Calendar.getInstance()
        val time = Calendar.getInstance().apply { timeInMillis = millis }
        val pattern = when {
            now.get(Calendar.YEAR) != time.get(Calendar.YEAR) -> "yyyy-MM-dd HH:mm"
            // Checked only after the years match, so the same day-of-year in an earlier year never
            // shows as today.
            now.get(Calendar.DAY_OF_YEAR) != time.get(Calendar.DAY_OF_YEAR) -> "MM-dd HH:mm"
            else -> "HH:mm"
        }
        return SimpleDateFormat(pattern, Locale.getDefault()).format(Date(millis))
    }

    /**
     * 两个日期相差的天数（按日历日，不计时分秒）
     */
    fun getGapCount(startDate: Date, endDate: Date): Int {
        val start = dayStart(startDate)
        val end = dayStart(endDate)
        // Both ends are midnights, so 23:00 to 01:00 the next day counts 1; across a 23-hour
        // daylight-saving day the span truncates to 0.
        return ((end - start) / (24 * 60 * 60 * 1000L)).toInt()
    }

    private fun dayStart(date: Date): Long {
        return Calendar.getInstance().apply {
            time = date
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
    }
}
