/*
 * Pins down the range convention of the span helpers: each span covers range.first until
 * range.last, so a caller that wants the last character covered passes an end one past it. rangeOf
 * turns a span's start and end into an IntRange for comparison. The date test checks that
 * toDateString and toDateMills undo each other and that text that cannot be parsed gives -1.
 */
package com.garvefen.common.androidktx

import android.app.Application
import android.graphics.Color
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.garvefen.common.androidktx.core.clickSpanV2
import com.garvefen.common.androidktx.core.colorSpan
import com.garvefen.common.androidktx.core.tabsSizeSpan
import com.garvefen.common.androidktx.core.toDateMills
import com.garvefen.common.androidktx.core.toDateString
import com.garvefen.common.androidktx.core.toSizeSpan
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Span ranges end before range.last, as the callers' ranges assume; date text converts both ways.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TextHelpersTest {

    private fun Spanned.rangeOf(span: Any) = getSpanStart(span) until getSpanEnd(span)

    @Test
    fun spanRangesStopBeforeTheirLastIndex() {
        val tv = TextView(RuntimeEnvironment.getApplication())
        // WorkOrdersAdapter: "事项通过3/12" with 4..5 colours only the passed count
        val desc = "事项通过3/12"
        // The text has 8 characters, so the range is 4..(8 - 1 - 2) = 4..5, and only index 4, the
        // 3, is coloured.
        val text = tv.colorSpan(desc, IntRange(4, desc.length - 1 - "12".length), Color.BLUE).text as Spanned
        val color = text.getSpans(0, text.length, ForegroundColorSpan::class.java).single()
        assertEquals(4 until 5, text.rangeOf(color))

        // DoctorDetailActivity: 0..length covers the whole name
        val name = "张医生".toSizeSpan(0.."张医生".length, 1.2f)
        // 0..3 gives a span over all three characters, 0 until 3.
        assertEquals(0 until 3, name.rangeOf(name.getSpans(0, 3, RelativeSizeSpan::class.java).single()))

        val hint = "支持姓名、医院、科室搜索".tabsSizeSpan(0..12)
        // 0..12 covers the whole twelve-character hint.
        assertEquals(0 until 12, hint.rangeOf(hint.getSpans(0, 12, AbsoluteSizeSpan::class.java).single()))
    }

    @Test
    fun secondClickSpanKeepsTheFirstAndEachRunsItsAction() {
        val tv = TextView(RuntimeEnvironment.getApplication())
        tv.text = "我已阅读并同意《隐私政策》和《用户协议》"
        val clicked = arrayListOf<String>()
        // 7..13 puts the first span over 《隐私政策》 at 7 until 13; the second call must add its span
        // without removing this one.
        tv.clickSpanV2(range = 7..13, color = Color.BLUE) { clicked.add("privacy") }
        tv.clickSpanV2(range = 14..20, color = Color.BLUE) { clicked.add("use") }

        val text = tv.text as Spanned
        // Spans are sorted by start so their order matches the expected list, whatever order
        // getSpans returns them in.
        val spans = text.getSpans(0, text.length, ClickableSpan::class.java).sortedBy { text.getSpanStart(it) }
        assertEquals(listOf(7 until 13, 14 until 20), spans.map { text.rangeOf(it) })
        spans.forEach { it.onClick(tv) }
        assertEquals(listOf("privacy", "use"), clicked)
    }

    @Test
    fun dateTextRoundTripsAndBadTextGivesMinusOne() {
        // The value has no milliseconds but does have seconds, so the round trip only matches if
        // the default format keeps seconds.
        val mills = 1_700_000_000_000L
        assertEquals(mills, mills.toDateString().toDateMills())
        assertEquals("2023-11-14", "2023-11-14".toDateMills("yyyy-MM-dd").toDateString("yyyy-MM-dd"))
        // Text that cannot be parsed returns -1 instead of throwing, and so does empty text.
        assertEquals(-1L, "not a date".toDateMills())
        assertEquals(-1L, "".toDateMills())
    }
}
