/*
 * Gives the first pinyin letter of a string's leading character through pinyin4j.
 */
package com.garvefen.common.global

import net.sourceforge.pinyin4j.PinyinHelper

/**
 * 拼音（pinyin4j）
 */
object PinyinUtils {

    /**
     * 第一个字的拼音首字母（小写）；不是汉字时返回这个字本身，空字符串返回""
     */
    fun getPinyinFirstLetter(text: String): String {
        val first = text.firstOrNull() ?: return ""
        val pinyin = PinyinHelper.toHanyuPinyinStringArray(first)
        // With several readings only the first is used, and its first character is the result.
        return if (pinyin.isNullOrEmpty()) first.toString() else pinyin[0].substring(0, 1)
    }
}
