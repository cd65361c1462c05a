/*
 * Shows one item picked by its url: image urls go to an image view, local .txt paths are read into
 * a text view, and everything else loads in the web view that BaseWebActivity sets up. Callers
 * launch it through start, which packs the arguments into extras. initView styles the title bar
 * from those extras, and initData copies them into the fields before choosing a display path.
 * After a page finishes loading, an xlsx or docx fileUrl is passed to the page script, and the
 * share button sends title, content, url and pic to the chosen share type.
 */
package com.garvefen.common.act

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.SizeUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lxj.xpopup.XPopup
import com.tencent.smtt.sdk.WebView
import com.garvefen.common.R
import com.garvefen.common.androidktx.core.click
import com.garvefen.common.androidktx.core.color
import com.garvefen.common.androidktx.core.gone
import com.garvefen.common.androidktx.core.load
import com.garvefen.common.androidktx.core.visible
import com.garvefen.common.androidktx.widget.TitleBar
import com.garvefen.common.base.BaseWebActivity
import com.garvefen.common.share.ShareAction
import com.garvefen.common.share.ShareManager
import com.garvefen.common.widget.SharePop
import java.io.BufferedReader
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.Serializable
import java.util.Locale

class WebNewActivity : BaseWebActivity() {
    /**
     * These fields are filled from intent extras in initData; the defaults hold only before it
     * runs.
     */
    var enableCache: Boolean = false
    var isShare: Boolean = false
    var title: String = ""
    var content: String = ""
    var url: String = ""
    var pic: String = ""
    var fileUrl: String = ""

    override fun getBodyLayout(): Int {
        return R.layout.activity_web_new
    }

    companion object {
        fun start(
            title: String? = "",
            content: String? = "",
            url: String? = "",
            pic: String? = "",
            enableCache: Boolean? = false,
            fileUrl: String? = null,
            isShare: Boolean = false,
            isWhite: Boolean = false,
            context: Context,
        ) {
            var intent = Intent(context, WebNewActivity::class.java)
            // FLAG_ACTIVITY_NEW_TASK lets context be an application or service context, not just
            // an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra("title", title)
            intent.putExtra("content", content)
            intent.putExtra("fileUrl", fileUrl)
            intent.putExtra("url", url)
            intent.putExtra("pic", pic)
            // 可空的 Boolean 需按 Serializable 传入
            intent.putExtra("enableCache", enableCache as Serializable?)
            // A null enableCache is stored as a null extra, so getBooleanExtra in initData falls
            // back to false.
            intent.putExtra("isShare", isShare)
            intent.putExtra("isWhite", isWhite)
            context.startActivity(intent)
        }
    }

    override fun initView() {
        super.initView()
        if (intent.getBooleanExtra("isWhite", false)) {
            setStatusBarColor(color(R.color.app_white))
            setTitleBarColor(color(R.color.app_white))
            BarUtils.setStatusBarLightMode(this, true)
            titleBar().setTitleColor(color(R.color.app_black))
            titleBar().setupLeftImage(R.drawable.icon_black_back, SizeUtils.dp2px(10f))
        } else {
            // start never puts barColor, so this only applies when another launcher adds it; 0
            // keeps the base colours, and any other value goes to color like the R.color ids
            // above.
            intent.getIntExtra("barColor", 0).apply {
                if (this != 0) {
                    setStatusBarColor(color(this))
                    setTitleBarColor(color(this))
                }
            }
            titleBar().setupLeftImage(R.drawable.icon_black_arrow_left, SizeUtils.dp2px(10f))
        }
        titleBar().leftImageView().click {
            onBackPressed()
        }
        // The observer is tied to this activity's lifecycle and closes the screen whenever a
        // GoBackLogin event is posted.
        LiveEventBus.get<Any>("GoBackLogin").observe(this) { finish() }
    }

    override fun initData() {
        title = intent.getStringExtra("title") ?: ""
        content = intent.getStringExtra("content") ?: ""
        url = intent.getStringExtra("url") ?: ""
        pic = intent.getStringExtra("pic") ?: ""
        enableCache = intent.getBooleanExtra("enableCache", false)
        isShare = intent.getBooleanExtra("isShare", false)
        fileUrl = intent.getStringExtra("fileUrl") ?: ""

        titleBar().setup(title = title)
        if (isShare) {
            titleBar().setupRightImage(R.drawable.icon_share_black)
            titleBar().rightImageView().click {
                XPopup.Builder(this)
                    .asCustom(SharePop(this, shareCallBack()))
                    .show()
            }
        }
        // These checks are case-sensitive and look at the very end of the url, so "a.PNG" or
        // "a.png?x=1" falls through to the web view branch.
        if (url.endsWith(".jpeg") || url.endsWith(".jpg") || url.endsWith(".png") || url.endsWith(".bmp")) {
            //如果是图片地址
            findViewById<NestedScrollView>(R.id.scrollView).visible()
            findViewById<TextView>(R.id.webText).gone()
            findViewById<ImageView>(R.id.webImage).visible()
            findViewById<ImageView>(R.id.webImage).load(url)
        } else if (url.endsWith(".txt") && !url.contains("://")) {
            //如果是文本地址
            findViewById<NestedScrollView>(R.id.scrollView).visible()
            findViewById<TextView>(R.id.webText).visible()
            findViewById<ImageView>(R.id.webImage).gone()
            try {
                // Only urls without "://" reach here, so url is opened as a filesystem path.
                val fileInputStream = FileInputStream(url)
                val inputStreamReader = InputStreamReader(fileInputStream)
                val bufferedReader = BufferedReader(inputStreamReader)
                val stringBuilder = StringBuilder()

                var line: String?
                while ((bufferedReader.readLine().also { line = it }) != null) {
                    // Each line gets a "\n" again, so the text always ends with a newline, for
                    // example "a" and "b" become "a\nb\n".
                    stringBuilder.append(line)
                    stringBuilder.append("\n")
                }

                bufferedReader.close()
                fileInputStream.close()

                findViewById<TextView>(R.id.webText).text = stringBuilder.toString()
            } catch (e: IOException) {
                // The error is only printed; the text view stays visible with whatever it already
                // held.
                e.printStackTrace()
            }
        } else {
            findViewById<NestedScrollView>(R.id.scrollView).gone()
            // Hiding the scroll view leaves the webViewParent container to show the page.
            initWebView(url, findViewById(R.id.webViewParent))
        }
    }

    /**
     * Maps the two SharePop choices to ShareType WX (onWX) and WXFRIEND (onPYQ).
     */
    inner class shareCallBack : SharePop.ShareCallBack {
        override fun onWX() {
            shareWebByWXShareManager(true)
        }

        override fun onPYQ() {
            shareWebByWXShareManager(false)
        }
    }

    fun shareWebByWXShareManager(isWX: Boolean) {
        // The empty lambda ignores the share result.
        ShareManager.getInstance(this).initShareType(if (isWX) ShareAction.ShareType.WX else ShareAction.ShareType.WXFRIEND) { }
            .shareWebPage(title, content, url, pic)
    }

    override fun initWebViewSuccessCallBack() {
        super.initWebViewSuccessCallBack()
        // Registering here, after the base class reports success, means mWebView exists; page
        // scripts can then call JsCallBack through the CxydMemberClient object.
        mWebView.addJavascriptInterface(JsCallBack(mHandler, this), "CxydMemberClient")
    }

    @SuppressLint("JavascriptInterface")
    override fun pageFinish(view: WebView?, url: String?) {
        super.pageFinish(view, url)
        if (!fileUrl.isNullOrBlank()) {
            // For "/a/Report.XLSX" the suffix is "XLSX", which matches "xlsx" once lowercased;
            // with no dot, lastIndexOf gives -1 and the whole string becomes the suffix.
            val suffix = fileUrl.substring(fileUrl.lastIndexOf(".") + 1)
            // 转义后再拼入脚本字符串
            val safeFileUrl = fileUrl.replace("\\", "\\\\").replace("'", "\\'")
            // xlsx fills the second sendFileUrl argument and docx the first; other suffixes send
            // nothing. This runs on every finished page, so each load sends the url again.
            when (suffix.lowercase(Locale.getDefault())) {
                "xlsx" -> {
                    view?.evaluateJavascript("javascript: sendFileUrl('','${safeFileUrl}')", null)
                }

                "docx" -> {
                    view?.evaluateJavascript("javascript: sendFileUrl('${safeFileUrl}','')", null)
                }
            }
        }
    }

    override fun onBackPressed() {
        if (mAgentWeb == null) {
            super.onBackPressed()
        } else {
            // When back() returns true the press is used inside the web view; otherwise the
            // activity handles it as usual.
            if (mAgentWeb!!.back()) {

            } else {
                super.onBackPressed()
            }
        }
    }

}
