/*
 * Shows a titled WebView page from the title and url extras, with an optional right icon. The
 * icon's click action is handed over through a static field that start() sets. initView reads that
 * field back and shows the icon only when both an icon id and a handler exist. It also remembers
 * which handler it showed, so onDestroy can clear the static field without wiping one that belongs
 * to a later page. Back presses walk the web history before closing the activity.
 */
package com.garvefen.common.act

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import com.garvefen.common.R
import com.garvefen.common.androidktx.core.click
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.base.AdaptActivity

/**
 * Titled web page (agreements, member services, articles, banners): the "title" and "url" extras;
 * start() may add a right icon and what tapping it does.
 */
class WebActivity : AdaptActivity() {

    override fun getLayoutId(): Int = R.layout.activity_web

    @SuppressLint("SetJavaScriptEnabled")
    override fun initView() {
        findViewById<ImageView>(R.id.ivWebBack).click { finish() }
        findViewById<TextView>(R.id.tvWebTitle).text = intent.getStringExtra("title") ?: ""
        val ivRight = findViewById<ImageView>(R.id.ivWebRight)
        // The rightText extra carries the drawable resource id passed to setImageResource; 0 means
        // no icon.
        val rightIcon = intent.getIntExtra("rightText", 0)
        val handler = rightClickHandler
        // Remembers the handler this page took from the static field, so onDestroy can tell
        // whether a newer start() has replaced it.
        shownHandler = handler
        if (rightIcon != 0 && handler != null) {
            ivRight.setImageResource(rightIcon)
            ivRight.visible()
            ivRight.click { handler() }
        } else {
            ivRight.gone()
        }
        val webView = findViewById<WebView>(R.id.webView)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // links open inside this page
        webView.webViewClient = WebViewClient()
        webView.loadUrl(intent.getStringExtra("url") ?: "")
    }

    override fun initData() {
    }

    private var shownHandler: (() -> Unit)? = null

    override fun onDestroy() {
        // Clears the static handler only when this page is really finishing and no later start()
        // replaced it. For example, if page A took h1 and page B was then started with h2, A's
        // destroy sees h2 !== h1 and leaves it. A destroy for recreation keeps the handler for the
        // new instance's initView.
        if (isFinishing && rightClickHandler === shownHandler) rightClickHandler = null
        super.onDestroy()
    }

    override fun onBackPressed() {
        val webView = findViewById<WebView>(R.id.webView)
        // Steps back through pages loaded in the WebView first; only at the first page does back
        // close the activity.
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    companion object {
        // what the right icon of the page started last does
        private var rightClickHandler: (() -> Unit)? = null

        fun start(
            title: String? = "",
            url: String? = "",
            rightText: Int = 0,
            rightClickHandler: (() -> Unit)? = null,
            context: Context
        ) {
            // Set before startActivity so the new instance's initView can pick it up; a second
            // start() before that happens replaces it.
            this.rightClickHandler = rightClickHandler
            val intent = Intent(context, WebActivity::class.java)
            // NEW_TASK is always added so start() also works with a non-Activity context such as
            // the application.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra("title", title)
            intent.putExtra("url", url)
            intent.putExtra("rightText", rightText)
            context.startActivity(intent)
        }
    }
}
