/*
 * Web view that fans each scroll change out to its own listener list and records where the latest
 * intercepted touch landed. Listeners are called in insertion order, after the base class has
 * handled the scroll. touchPoint is overwritten on every intercepted touch and can be read
 * afterwards.
 */
package com.garvefen.common.widget

import android.content.Context
import android.graphics.PointF
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.core.view.ViewCompat
import com.just.agentweb.AgentWebView
import com.tencent.smtt.sdk.WebView

/**
 * @Description : WebView控件
 */
class CxydWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AgentWebView(context, attrs) {

    private val mOnScrollChangeListeners = mutableListOf<OnScrollChangeListener>()
    var touchPoint: PointF? = null

    fun addCustomOnScrollChangeListener(listener: OnScrollChangeListener) {
        // Duplicate adds are ignored, so each listener is called once per scroll.
        if (!mOnScrollChangeListeners.contains(listener)) {
            mOnScrollChangeListeners.add(listener)
        }
    }

    fun removeOnScrollChangeListener(listener: OnScrollChangeListener) {
        mOnScrollChangeListeners.remove(listener)
    }

    fun removeAllOnScrollChangeListener() {
        mOnScrollChangeListeners.clear()
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        mOnScrollChangeListeners.forEach {
            // The base class has already processed the new offsets when listeners run.
            it.onScrollChange(this, l, t, oldl, oldt)
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        return super.dispatchKeyEvent(event)
    }

    override fun destroy() {
        // Halts any page load in progress before the base class tears the view down.
        stopLoading()
        super.destroy()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Asks for window insets to be dispatched again once the view is attached.
        ViewCompat.requestApplyInsets(this)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // rawX and rawY are screen coordinates, not offsets within this view.
        val x = ev!!.rawX
        val y = ev.rawY
        touchPoint = PointF(x, y)
        return super.onInterceptTouchEvent(ev)
    }

    interface OnScrollChangeListener {
        fun onScrollChange(webView: WebView?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int)
    }
}
