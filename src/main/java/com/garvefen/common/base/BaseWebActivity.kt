/*
 * Hosts a web page inside a given FrameLayout using AgentWeb over a CxydWebView, and gives
 * subclasses hooks for settings, client and chrome middleware, titles and page-finish events.
 * Subclasses call initWebView with a URL and a parent. It builds the view, calls
 * initWebViewSuccessCallBack, wires in the middleware and starts loading. The client middleware
 * opens http(s) links ending in ".pdf" through FileOpenUtil instead of navigating to them, and
 * passes page-finish events to pageFinish. The chrome middleware passes titles to setTitleValue. A
 * long press on an image offers to view it, or to save it once storage permission is granted.
 */
package com.garvefen.common.base

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.widget.FrameLayout
import com.blankj.utilcode.util.LogUtils
import com.just.agentweb.AbsAgentWebSettings
import com.just.agentweb.AgentWeb
import com.just.agentweb.AgentWebSettingsImpl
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

abstract class BaseWebActivity : TitleBarActivity() {
    /**
     * Stays null until initWebView runs, which is why onDestroy uses safe calls on it.
     */
    var mAgentWeb: AgentWeb? = null
    lateinit var mContext: Context
    /**
     * A main-looper handler whose queued callbacks are all removed in onDestroy, so posts made
     * through it do not run after the activity is gone.
     */
    val mHandler: Handler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Passed to FileOpenUtil as the title when a PDF link is opened; it stays empty unless a
     * subclass assigns it.
     */
    var titleName: String = ""
    lateinit var mWebView: CxydWebView


    open fun getMiddlewareWebClient(): MiddlewareWebClientBase {
        return object : MiddlewareWebClientBase() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                LogUtils.d("加载的url为" + request?.url)
                // Funnels the request-based callback into the URL-string overload below, so both
                // callback forms share the same PDF interception.
                return shouldOverrideUrlLoading(view, request?.url.toString())
            }

            override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
                return super.shouldInterceptRequest(view, url)
            }

            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?
            ): WebResourceResponse? {
                // Delegates to the string overload above, which only defers to the default
                // middleware behaviour.
                return shouldInterceptRequest(view, request?.url.toString())
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                LogUtils.d("加载的url为$url")
                // An intercepted PDF link returns true, so the WebView does not navigate to it.
                if (interceptWebURl(url)) return true
                if (super.shouldOverrideUrlLoading(view, url)) {
                    return true
                }
                return false
            }


            override fun onLoadResource(view: WebView?, url: String?) {
                super.onLoadResource(view, url)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                pageFinish(view, url)
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // Errors for subresources are dropped entirely; only main-frame errors can reach
                // the default handling.
                if (request!!.isForMainFrame) {
                    // 错误码 -1 的主框架错误不交给默认处理
                    if (error!!.errorCode != -1) {
                        super.onReceivedError(view, request, error)
                    }
                }
            }
        }
    }

    private fun interceptWebURl(webUrl: String?): Boolean {
        var isDoing = false
        webUrl?.let {
            if ((webUrl.startsWith("http://") || webUrl.startsWith("https://")) && webUrl.endsWith(
                    ".pdf"
                )
            ) {
                isDoing = true
                FileOpenUtil.openFile(this, webUrl, titleName)
            }
        }
        return isDoing
    }


    open fun initWebView(webUrl: String?, webViewParent: FrameLayout) {
        // mContext and mWebView are assigned before initWebViewSuccessCallBack runs, so overrides
        // of that hook can use them.
        mContext = this@BaseWebActivity
        mWebView = CxydWebView(this)
        initWebViewSuccessCallBack()
        mAgentWeb = AgentWeb.with(this)
            .setAgentWebParent(
                webViewParent,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            )
            .closeIndicator()
            .setWebView(mWebView)
            .setAgentWebWebSettings(getCxydWebWebSetting())
            .useMiddlewareWebClient(getMiddlewareWebClient())
            .useMiddlewareWebChrome(getMiddlewareWebChrome())//设置WebChromeClient中间件
            .createAgentWeb()
            .ready()
            .go(webUrl)

        //解决加载网页时的滚动条问题
        mWebView.x5WebViewExtension?.setVerticalTrackDrawable(null)
        //注册长按事件
        mWebView.setOnLongClickListener { v ->
            val type = mWebView.hitTestResult.type
            // The hit test is read at the moment of the press. The listener returns true for every
            // long press, so non-image long presses are consumed as well.
            if (type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
//              点击了图片
                XPopup.Builder(mContext)
                    .touchPoint(mWebView.touchPoint)
                    .asAttachList(
                        arrayOf("查看图片", "保存图片"),
                        null
                    ) { position, s ->
                        val extra = mWebView.hitTestResult.extra
                        // Positions follow the menu array: 0 is view, 1 is save. The extra field
                        // holds the image URL, which is captured before the menu acts.
                        when (position) {
                            0 -> {
                                //查看图片
                                XPopup.Builder(mContext)
                                    .asImageViewer(null, extra, true, SmartGlideImageLoader())
                                    .show()
                            }
                            1 -> {
                                XPermission.create(mContext, "STORAGE")
                                    .callback(object : XPermission.SimpleCallback {
                                        override fun onGranted() {
                                            //保存到相册
                                            XPopupUtils.saveBmpToAlbum(
                                                mContext,
                                                SmartGlideImageLoader(),
                                                extra
                                            )
                                        }

                                        // If permission is denied, the image is not saved and
                                        // nothing is shown.
                                        override fun onDenied() {}
                                    })
                                    .request()
                            }
                        }
                    }.show()
            }
            true
        }
    }

    /**
    可以在此处设置自己想要的WebSetting
     */
    open fun getCxydWebWebSetting(): AbsAgentWebSettings {
        return AgentWebSettingsImpl.getInstance()
    }


    /**
     * 捕获网页Chrome页面的Tile
     * @return MiddlewareWebChromeBase
     */
    open fun getMiddlewareWebChrome(): MiddlewareWebChromeBase {
        return object : MiddlewareWebChromeBase() {
            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                // The default setTitleValue does nothing, so titles only take effect when a
                // subclass overrides it.
                setTitleValue(view, title)
            }
        }
    }


    override fun onDestroy() {
        // AgentWeb's lifecycle is torn down before the activity's own destruction. The permission
        // helper's context and pending handler callbacks are released afterwards.
        mAgentWeb?.webLifeCycle?.onDestroy()
        super.onDestroy()
        XPermission.getInstance()?.releaseContext()
        mHandler.removeCallbacksAndMessages(null)
    }


    /**
     * Called from initWebView after the WebView exists but before AgentWeb is built or the URL is
     * loaded.
     */
    open fun initWebViewSuccessCallBack() {}

    open fun setTitleValue(view: WebView?, title: String?) {

    }

    open fun pageFinish(view: WebView?, url: String?) {

    }

    //*************js 交互**************
    class JsCallBack(var mHandler: Handler, var mContext: Context) {
        /**
         * Bridge calls from page JavaScript are posted to the given handler, so finish runs on
         * that handler's thread. Casting the context to Activity requires it to be an Activity.
         */
        @JavascriptInterface
        fun backPage() {
            mHandler.post {
                (mContext as Activity).finish()
            }
        }
    }
}
