/*
 * Shows either a local PDF file or a web page full screen, chosen by the web flag. onCreate first
 * moves the title bar below the status bar. It then shows one content container and hides the
 * other, treating path as a file for the PDF view or as a URL for a WebView that AgentWeb hosts.
 * The title bar's left icon dismisses the dialog in both modes.
 */
package com.garvefen.roommeet.call.dialog

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.github.barteksc.pdfviewer.PDFView
import com.just.agentweb.AgentWeb
import com.lxj.xpopup.impl.FullScreenPopupView
import com.necer.utils.CalendarUtil
import com.garvefen.common.androidktx.core.click2
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.androidktx.widget.TitleBar
import com.garvefen.common.util.AppUtils
import com.garvefen.common.widget.CxydWebView
import com.garvefen.roommeet.R
import java.io.File

class PdfViewDialog : FullScreenPopupView {

    var title: String
    var path: String
    var web = false
    /**
     * Given to AgentWeb.with as its host; it is not used in PDF mode.
     */
    var fragment: Fragment
    var mAgentWeb: AgentWeb? = null
    var mWebView: CxydWebView? = null

    constructor(
        context: Context,
        title: String,
        path: String,
        web: Boolean,
        fragment: Fragment
    ) : super(context) {
        this.title = title
        this.path = path
        this.web = web
        this.fragment = fragment
    }

    override fun getImplLayoutId(): Int = R.layout.dialog_pdf_view

    override fun onCreate() {
        super.onCreate()
        initTopView()
        if (web) {
            findViewById<FrameLayout>(R.id.webViewParent).visible()
            findViewById<PDFView>(R.id.pdfView).gone()
            val webViewParent = findViewById<FrameLayout>(R.id.webViewParent)
            initWebView(path, webViewParent)
        } else {
            findViewById<PDFView>(R.id.pdfView).visible()
            findViewById<FrameLayout>(R.id.webViewParent).gone()
            val pdfFile = File(path)
            // The title text is set only in PDF mode; in web mode the title bar keeps whatever
            // text its layout gives it.
            findViewById<TitleBar>(R.id.titleBar).setup(title = title)
            findViewById<PDFView>(R.id.pdfView).fromFile(pdfFile)
                .load()
        }
        findViewById<TitleBar>(R.id.titleBar).leftImageView().click2 {
            dismiss()
        }
    }

    private fun initTopView() {
        var topHeightStatus = 0
        // A throwing lookup yields 0, which the check below then replaces with the default height.
        topHeightStatus = try {
            AppUtils.getStatusBarHeight(context)
        } catch (e: Exception) {
            e.printStackTrace()
            0
        }
        val defaultStatus = CalendarUtil.dp2px(context, 30)
        // At density 3 the floor is 90 px, so a reported 72 px becomes 90 px while 100 px is kept.
        topHeightStatus =
            if (topHeightStatus.toLong() == 0L || topHeightStatus < defaultStatus) //状态栏高度获取失败或过小时使用默认高度
                defaultStatus.toInt() else topHeightStatus
        val layoutParams = findViewById<TitleBar>(R.id.titleBar).layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.topMargin = topHeightStatus
        findViewById<TitleBar>(R.id.titleBar).layoutParams = layoutParams
    }

    /**
     * Creates a new WebView on each call and hands it to AgentWeb, which places it in
     * webViewParent at match-parent size (-1, -1), with no progress indicator, and starts loading
     * webUrl.
     */
    fun initWebView(webUrl: String?, webViewParent: FrameLayout) {
        mWebView = CxydWebView(context);
        mAgentWeb = AgentWeb.with(fragment)//传入AgentWeb的父控件。
            .setAgentWebParent(
                webViewParent,
                FrameLayout.LayoutParams(-1, -1)
            )
            .closeIndicator()
            .setWebView(mWebView)
            .createAgentWeb()
            .ready()
            .go(webUrl)
    };
}
