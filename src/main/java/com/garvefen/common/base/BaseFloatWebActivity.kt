/*
 * Hosts a web page in an AgentWeb-managed CxydWebView. initWebView builds the view inside a given
 * FrameLayout, installs the middleware client and chrome hooks, starts loading the URL, registers
 * a JS bridge and adds a long-press image menu. Page titles and page-finished events are forwarded
 * to the overridable setTitleValue and pageFinish. http(s) links ending in .pdf are opened with
 * FileOpenUtil instead of being loaded. initWebView must run before mContext or mWebView are read,
 * and onDestroy tears down the web lifecycle and clears pending handler work.
 */
package com.garvefen.common.base

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import com.blankj.utilcode.util.LogUtils
import com.just.agentweb.AbsAgentWebSettings
import com.just.agentweb.AgentWeb
import com.just.agentweb.MiddlewareWebChromeBase
import com.just.agentweb.MiddlewareWebClientBase
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.util.SmartGlideImageLoader
import com.lxj.xpopup.util.XPermission
import com.lxj.xpopup.util.XPopupUtils
import com.tencent.smtt.export.external.interfaces.WebResourceError
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.export.external.interfaces.WebResourceResponse
import com.tencent.smtt.sdk.WebView
import com.garvefen.common.global.FileOpenUtil
import com.garvefen.common.widget.CxydWebView

/**
 * @描述: 承载 WebView 的 Activity 基类
 */
abstract class BaseFloatWebActivity: AdaptActivity(){
    /**
     * Stays null until initWebView runs, and onDestroy uses a safe call on it.
     */
    var mAgentWeb: AgentWeb? = null
    /**
     * Both lateinit fields are set only in initWebView, so reading them earlier throws.
     */
    lateinit var mContext: Context
    lateinit var mWebView: CxydWebView
    /**
     * Passed as the title to FileOpenUtil when a PDF link is intercepted, so subclasses should set
     * it before such a link is clicked.
     */
    var titleName: String = ""

    /**
     * The returned value goes to AgentWeb's builder in initWebView.
     */
    open fun getCxydWebWebSetting(): AbsAgentWebSettings? = null
    open fun setTitleValue(view: WebView?, title: String?){}
    open fun pageFinish(view: WebView?, url: String?){}
    /**
     * Main-looper handler shared with the JS bridge. onDestroy removes all of its callbacks and
     * messages.
     */
    val mHandler by lazy { Handler(Looper.getMainLooper()) }


    open fun getMiddlewareWebChrome(): MiddlewareWebChromeBase {
        return object :MiddlewareWebChromeBase(){
            override fun onReceivedTitle(view: WebView, title: String?) {
                super.onReceivedTitle(view, title)
                setTitleValue(view, title)
            }
        }
    }

    open fun getMiddlewareWebClient(): MiddlewareWebClientBase {
        return object : MiddlewareWebClientBase() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest?): Boolean {
                LogUtils.d("加载的url为${request?.url}")
                return shouldOverrideUrlLoading(view, request?.url.toString())
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                LogUtils.d("加载的url为${url}")
                // The PDF check runs first, so intercepted links never reach AgentWeb's default
                // handling. Returning true stops the WebView from loading the URL itself.
                if (interceptWebURl(url)) {
                    return true
                }
                if (super.shouldOverrideUrlLoading(view, url)) {
                    return true
                }
                return false
            }

            override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
                return super.shouldInterceptRequest(view, url)
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                // Delegates to the string overload, which returns super's result unchanged.
                return shouldInterceptRequest(view, request?.url.toString())
            }

            override fun onLoadResource(view: WebView?, url: String?) {
                super.onLoadResource(view, url)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // super runs first, then the subclass hook.
                pageFinish(view, url)
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // Only main-frame errors are passed on. Main-frame errors with code -1 are not.
                if (request!!.isForMainFrame) {
                    if (error!!.errorCode == -1){
                    }else{
                        super.onReceivedError(view, request, error)
                    }
                }
            }
        }
    }

    /**
     * 拦截请求
     */
    private fun interceptWebURl(webUrl: String?): Boolean{
        var isInterceptWebUrl = false
        if (null != webUrl && (webUrl.startsWith("http://") || webUrl.startsWith("https://")) && webUrl.endsWith(".pdf")) {
            FileOpenUtil.openFile(this, webUrl, titleName)
            isInterceptWebUrl = true
        }
        return isInterceptWebUrl
    }

    /**
     * 初始化webView
     */
    @SuppressLint("AddJavascriptInterface")
    open fun initWebView(webUrl: String?, webViewParent: FrameLayout){
        // Context and view are assigned before the builder, which receives the view and whose
        // listeners use both fields.
        mContext = this
        mWebView = CxydWebView(this)
        mAgentWeb = AgentWeb.with(this)
            .setAgentWebParent(webViewParent, FrameLayout.LayoutParams(-1, -1))
            .closeIndicator()
            .setWebView(mWebView)
            .setAgentWebWebSettings(getCxydWebWebSetting())
            .useMiddlewareWebClient(getMiddlewareWebClient())
            .useMiddlewareWebChrome(getMiddlewareWebChrome())
            .createAgentWeb()
            .ready()
            .go(webUrl)
        //JS交互
        mWebView.addJavascriptInterface(BaseWebActivity.JsCallBack(mHandler, mContext), "CxydMemberClient")
        //webview属性
        mWebView.x5WebViewExtension?.run { setVerticalTrackDrawable(null) }
        // Always returns true, so every long press is consumed. Only image hit types open the
        // menu.
        mWebView.setOnLongClickListener { view: View? ->
            mWebView.hitTestResult
            when (mWebView.hitTestResult.type) {
                WebView.HitTestResult.IMAGE_TYPE, // 普通图片(含带链接图片)
                WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE
                -> XPopup
                    .Builder(mContext)
                    .touchPoint(mWebView.touchPoint)
                    .asAttachList(
                        arrayOf("查看图片", "保存图片"), null
                    ) { position: Int, _: String? ->
                        val extra = mWebView.hitTestResult.extra
                        // The image URL is read when an item is picked. Position 1 saves after
                        // asking for STORAGE permission, and denial does nothing. Position 0 opens
                        // the viewer.
                        when (position) {
                            1 -> {
                                //保存图片
                                XPermission.create(mContext, "STORAGE").callback(object : XPermission.SimpleCallback{
                                    override fun onGranted() {
                                        XPopupUtils.saveBmpToAlbum(mContext, SmartGlideImageLoader(), extra)
                                    }

                                    override fun onDenied() {}
                                }).request()
                            }
                            0 -> {
                                //查看图片
                                XPopup
                                    .Builder(mContext)
                                    .asImageViewer(null, extra, true, SmartGlideImageLoader())
                                    .show()
                            }
                        }
                    }.show()
            }
            true
        }
    }


    override fun onDestroy() {
        // The web lifecycle is destroyed before super.onDestroy. Afterwards, the XPermission
        // context is released and queued handler work is dropped, so posted callbacks don't run
        // after destroy.
        mAgentWeb?.webLifeCycle?.onDestroy()
        super.onDestroy()
        XPermission.getInstance()?.releaseContext()
        mHandler.removeCallbacksAndMessages(null)
    }
}
