/*
 * Drives the two web screens under Robolectric. Each test starts a screen through its start
 * helper, then builds the activity from the intent that helper queued on the application, so
 * startNext must follow a start call. The WebNewActivity tests find the platform WebView inside
 * the X5 view, call onPageFinished by hand and read back the JavaScript the screen evaluated. The
 * bridge's backPage is called from another thread, and the main looper is drained before the
 * screen is checked for finishing. Every built controller is kept in screens so the After method
 * can take it down.
 */
package com.garvefen.common.act

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.garvefen.common.R
import com.garvefen.common.base.BaseWebActivity
import com.garvefen.standin.StandInTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * The general web page with its JS bridge and document hand-off and the titled web page.
 */
@RunWith(RobolectricTestRunner::class)
class WebJobsTest : StandInTest() {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Controllers built by startNext, in start order; closeScreens walks them after each test so
     * no activity outlives it.
     */
    private val screens = mutableListOf<ActivityController<*>>()

    @After
    fun closeScreens() {
        // Each controller goes through pause, stop and destroy, the order in which a resumed
        // activity is ended.
        screens.forEach { it.pause().stop().destroy() }
    }

    /**
     * Takes the next intent from the application's started-activity queue, which the start helper
     * just filled, so each start call feeds exactly one startNext.
     */
    private fun <T : Activity> startNext(cls: Class<T>): T =
        Robolectric.buildActivity(cls, shadowOf(app).nextStartedActivity).setup().also { screens += it }.get()

    private fun tap(view: View) {
        Thread.sleep(510) // click2 drops a second tap within 500 ms
        // The sleep moves the wall clock past the debounce window, and idling for the same span
        // moves Robolectric's clock too, running any delayed main-thread work posted earlier.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(510))
        view.performClick()
        // Runs what the click posted, such as a finish or a new start, before the caller checks.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The platform WebView the X5 WebView runs on when no X5 core is installed. */
    private fun View.platformWebView(): WebView? = when (this) {
        is WebView -> this
        is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).platformWebView() }
        else -> null
    }

    @Test
    fun webPage_handsADocxToThePageOnceLoaded_andThePagesBackPageClosesIt() {
        val page = "http://127.0.0.1:$port/viewer.html"
        // The apostrophe in the file name checks that the quote is escaped inside the
        // single-quoted JavaScript argument.
        val docx = "http://127.0.0.1:$port/files/o'plan.docx"
        WebNewActivity.start(title = "Plan", url = page, fileUrl = docx, context = app)
        val w = startNext(WebNewActivity::class.java)
        assertTrue(w.titleBar().withText("Plan") != null)
        val web = w.mWebView.platformWebView()!!
        assertEquals(page, shadowOf(web).lastLoadedUrl)
        // The WebView does not really load pages here, so the page-finished callback is invoked
        // directly to trigger the document hand-off.
        shadowOf(web).webViewClient.onPageFinished(web, page)
        // The expected call passes the file URL with its quote escaped as \' and an empty second
        // argument.
        assertEquals("javascript: sendFileUrl('http://127.0.0.1:$port/files/o\\'plan.docx','')",
            shadowOf(web).lastEvaluatedJavascript)

        // The cast fails the test if anything other than the screen's JsCallBack is registered
        // under this name.
        val bridge = shadowOf(web).getJavascriptInterface("CxydMemberClient") as BaseWebActivity.JsCallBack
        // join ensures backPage has returned before the looper is idled, so whatever it posted to
        // the main thread is already queued.
        Thread { bridge.backPage() }.apply { start(); join() } // the page calls it on a JS thread
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(w.isFinishing)
    }

    @Test
    fun titledPage_showsTheTitleAndLoadsTheUrl_itsRightIconDoesWhatTheCallerGave_andBackCloses() {
        val page = "http://127.0.0.1:$port/agreement.html"
        var shared = 0
        // rightText carries a drawable id here, and the handler counts taps so the test can see it
        // ran exactly once.
        WebActivity.start("用户协议", page, rightText = R.drawable.icon_white_share, rightClickHandler = { shared++ }, context = app)
        val w = startNext(WebActivity::class.java)
        assertEquals("用户协议", w.findViewById<TextView>(R.id.tvWebTitle).text.toString())
        assertEquals(page, shadowOf(w.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        val right = w.findViewById<ImageView>(R.id.ivWebRight)
        assertEquals(View.VISIBLE, right.visibility)
        tap(right)
        assertEquals(1, shared)
        tap(w.findViewById(R.id.ivWebBack))
        assertTrue(w.isFinishing)
    }

    @Test
    fun webPage_aWebAddressEndingInTxt_isLoadedInTheWebView() {
        // An address ending in .txt is loaded as the page itself, with no file URL passed.
        val page = "http://127.0.0.1:$port/files/notes.txt"
        WebNewActivity.start(title = "Notes", url = page, context = app)
        val w = startNext(WebNewActivity::class.java)
        assertEquals(page, shadowOf(w.mWebView.platformWebView()!!).lastLoadedUrl)
    }
}
