/*
 * Span, compound-drawable and string helpers for TextView text. Every span helper copies the text
 * into a new SpannableString and applies one span with SPAN_EXCLUSIVE_EXCLUSIVE, so text typed at
 * either edge does not take the span. The remaining helpers wrap blankj utilities for md5, phone
 * checks and date conversion.
 */
package com.garvefen.common.androidktx.core

import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.AbsoluteSizeSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.blankj.utilcode.util.EncryptUtils
import com.blankj.utilcode.util.RegexUtils
import com.blankj.utilcode.util.TimeUtils

/*
 * 文字的span：range的first是起点，last是终点（不含），即range.first until range.last
 */

/**
 * 给str（为null时用当前文字，已有的span保留）的range部分设为可点击的color色文字
 */
fun TextView.clickSpanV2(
    str: CharSequence? = null,
    range: IntRange,
    color: Int = Color.BLUE,
    isUnderlineText: Boolean = false,
    clickAction: () -> Unit
): TextView {
    // Copying the current text keeps spans already on it, so repeated calls can stack several
    // click ranges. For example, in "Agree to terms" the range 9..14 marks "terms". A range.last
    // past the text length makes setSpan throw.
    val span = SpannableString(str ?: text)
    span.setSpan(object : ClickableSpan() {
        override fun onClick(widget: View) {
            clickAction()
        }

        override fun updateDrawState(ds: TextPaint) {
            ds.color = color
            ds.isUnderlineText = isUnderlineText
        }
    }, range.first, range.last, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    // LinkMovementMethod routes touches to ClickableSpan.onClick; the transparent highlight hides
    // the pressed-background flash.
    movementMethod = LinkMovementMethod.getInstance()
    highlightColor = Color.TRANSPARENT
    text = span
    return this
}

/**
 * 显示str，其中range部分为color色
 */
fun TextView.colorSpan(str: CharSequence = text, range: IntRange, color: Int): TextView {
    text = str.colorSpan(range, color)
    return this
}

fun CharSequence.colorSpan(range: IntRange, color: Int): SpannableString =
    SpannableString(this).apply {
        setSpan(ForegroundColorSpan(color), range.first, range.last, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

/**
 * range部分的字号设为textSize（dp）
 */
fun CharSequence.tabsSizeSpan(range: IntRange, textSize: Int = 14): SpannableString =
    SpannableString(this).apply {
        // The true flag makes textSize a dp value rather than pixels.
        setSpan(AbsoluteSizeSpan(textSize, true), range.first, range.last, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

/**
 * range部分的字号为原来的proportion倍
 */
fun CharSequence.toSizeSpan(range: IntRange, proportion: Float): SpannableString =
    SpannableString(this).apply {
        // For example, proportion 1.5f on 14sp text shows the range at 21sp.
        setSpan(RelativeSizeSpan(proportion), range.first, range.last, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

/**
 * range部分设为style（默认粗体）
 */
fun CharSequence.toStyleSpan(style: Int = Typeface.BOLD, range: IntRange): SpannableString =
    SpannableString(this).apply {
        setSpan(StyleSpan(style), range.first, range.last, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

/**
 * 设置左上右下的图标（资源id，0为无；drawableId即左图标），都缩放成size×size像素
 */
fun TextView.sizeDrawable(
    size: Int,
    leftDrawable: Int = 0,
    topDrawable: Int = 0,
    rightDrawable: Int = 0,
    bottomDrawable: Int = 0,
    drawableId: Int = 0
): TextView {
    // leftDrawable is used over drawableId; an id of 0 gives null for that side.
    val drawables = listOf(if (leftDrawable != 0) leftDrawable else drawableId, topDrawable, rightDrawable, bottomDrawable).map { id ->
        if (id == 0) null else ContextCompat.getDrawable(context, id)?.apply { setBounds(0, 0, size, size) }
    }
    // setCompoundDrawables draws each drawable with the bounds already set, which is why every
    // drawable gets 0,0,size,size instead of its intrinsic size.
    setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3])
    return this
}

/**
 * 32位小写md5
 */
fun String.md5(): String = EncryptUtils.encryptMD5ToString(this).lowercase()

/**
 * 是否手机号（1开头的11位数字）
 */
fun String.isPhone() = RegexUtils.isMobileSimple(this)

val String.isPhone: Boolean
    /**
     * JvmName keeps this getter from clashing on the JVM with the isPhone() function, which would
     * otherwise compile to the same signature.
     */
    @JvmName("isPhoneProperty")
    get() = isPhone()

/**
 * 毫秒时间转为format格式的文字
 */
fun Long.toDateString(format: String = "yyyy-MM-dd HH:mm:ss"): String = TimeUtils.millis2String(this, format)

/**
 * format格式的时间文字转为毫秒，解析失败为-1
 */
fun String.toDateMills(format: String = "yyyy-MM-dd HH:mm:ss"): Long = TimeUtils.string2Millis(this, format)
