/*
 * Drives the app's WeChat features under Robolectric through the real open SDK. Screens are built
 * with Robolectric and clicked through their handlers. Whatever the SDK hands to WeChat is read
 * back as the next started activity aimed at com.tencent.mm, then decoded with the SDK's own
 * request classes. Before each test the ShareManager and PayManager singletons are cleared by
 * reflection, and after it every started screen is torn down. Tests that need WeChat call
 * installWeChat first. Auth answers travel the other way, through MMessageActV2 into
 * WXEntryActivity, and their codes are read from LiveEventBus.
 */
package com.garvefen.common.share

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import com.garvefen.common.R
import com.garvefen.common.act.WebNewActivity
import com.garvefen.common.article.act.ArticleDetailActivity
import com.garvefen.common.bean.WxPayDataBean
import com.garvefen.common.pay.PayManager
import com.garvefen.healthdoctor.wxapi.WXEntryActivity
import com.garvefen.standin.StandInTest
import com.jeremyliao.liveeventbus.LiveEventBus
import com.jeremyliao.liveeventbus.core.LiveEventBusCore
import com.jeremyliao.liveeventbus.utils.AppUtils
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Article share, web page share, WeChat's answer to the app and WeChat pay, through the served
 * WeChat SDK up to the activity start it hands to WeChat; WeChat itself is a package the test installs.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class WeChatJobsTest : StandInTest() {
    /**
     * The Robolectric application of the running test; a new one per test is why the managers and
     * the event bus receiver need attention.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every controller built by start, so closeScreens can take each one through pause, stop and
     * destroy.
     */
    private val screens = mutableListOf<ActivityController<*>>()

    @Before
    fun freshManagers() {
        // ShareManager and PayManager keep the application context of the test that made them first
        ShareManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // PayManager holds its instance in a nested SingletonHolder class, reached by its binary
        // name with the $ separator.
        Class.forName(PayManager::class.java.name + "\$SingletonHolder").getDeclaredField("instance")
            .apply { isAccessible = true }.set(null, null)
    }

    @After
    fun closeScreens() {
        screens.forEach { it.pause().stop().destroy() }
    }

    /**
     * setup runs the activity through create, start, resume and visible; recording the controller
     * lets closeScreens end it.
     */
    private fun <T : Activity> start(cls: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(cls, intent).setup().also { screens += it }.get()

    private fun tap(view: View) {
        Thread.sleep(510) // click2 drops a second tap within 500 ms
        // Sleeping moves wall-clock time and idleFor moves the looper's clock, so the 500 ms
        // window is passed whichever clock the check reads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(510))
        view.performClick()
        // Runs what the click posted to the main looper, such as showing the share sheet.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** WeChat as the SDK checks for it: its package, signed with the certificate the SDK holds, with a pay entry. */
    private fun installWeChat() {
        // The certificate is read from the SDK's own private static field, so the installed
        // package carries exactly the signature the SDK compares against.
        val certificate = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE")
            .apply { isAccessible = true }.get(null) as String
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            @Suppress("DEPRECATION")
            signatures = arrayOf(Signature(certificate))
            applicationInfo = ApplicationInfo().apply {
                packageName = "com.tencent.mm"
                // This meta-data names the class a pay request is sent to; the pay test expects
                // com.tencent.mm.PayEntry.
                metaData = Bundle().apply { putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayEntry") }
            }
        })
    }

    /** The next screen of WeChat's that the SDK started, or null. */
    private fun sentToWeChat(): Intent? {
        // Started activities of other packages are taken off the queue and skipped; an empty queue
        // ends with null.
        while (true) {
            val next = shadowOf(app).nextStartedActivity ?: return null
            if (next.component?.packageName == "com.tencent.mm") return next
        }
    }

    /**
     * Rebuilds the SDK share request from the extras sent to WeChat; the !! makes a missing send
     * fail right here.
     */
    private fun shareRequest() = SendMessageToWX.Req().apply { fromBundle(sentToWeChat()!!.extras) }

    /**
     * Taps a button in the most recent dialog, which is the share sheet opened from the title
     * bar's right image.
     */
    private fun shareSheetTap(id: Int) = tap(ShadowDialog.getLatestDialog().findViewById(id))

    @Test
    fun articleShare_sendsTheArticlePageToAChat_andToMoments() {
        installWeChat()
        // The cover is empty, and the read-count and audio-list endpoints are answered so the
        // screen's other requests get replies.
        serve(mapOf("GET /api/article/detail" to mapOf("id" to 42, "title" to "Sleep well", "intro" to "Eight hours", "cover" to ""),
            "GET /api/article/add-read" to "", "GET /api/article/list/audio" to emptyList<Any>()))
        val a = start(ArticleDetailActivity::class.java, Intent(app, ArticleDetailActivity::class.java).putExtra("id", 42L))
        // Sharing uses the loaded article, so the test waits until its title is shown.
        waitFor("the article") { a.findViewById<TextView>(R.id.tvTile).text == "Sleep well" }
        // Each pass opens the sheet afresh and taps one button: the chat button must give
        // WXSceneSession and the moments button WXSceneTimeline.
        for ((button, scene) in listOf(R.id.iv_share_wx to SendMessageToWX.Req.WXSceneSession,
                R.id.iv_share_pyq to SendMessageToWX.Req.WXSceneTimeline)) {
            tap(a.titleBar().rightImageView())
            shareSheetTap(button)
            val req = shareRequest()
            assertEquals(scene, req.scene)
            // The page link carries the article id 42 as its query parameter.
            assertEquals(listOf("Sleep well", "Eight hours", "https://web.healthapp.example/article/?id=42"),
                listOf(req.message.title, req.message.description, (req.message.mediaObject as WXWebpageObject).webpageUrl))
        }
    }

    @Test
    fun articleShare_tappedBeforeTheArticleHasLoaded_sendsNothing() {
        installWeChat()
        // No article detail is served, so the article never loads before the tap.
        serve(mapOf("GET /api/article/add-read" to "", "GET /api/article/list/audio" to emptyList<Any>()))
        val a = start(ArticleDetailActivity::class.java, Intent(app, ArticleDetailActivity::class.java).putExtra("id", 42L))
        tap(a.titleBar().rightImageView())
        shareSheetTap(R.id.iv_share_wx)
        // Nothing reaches WeChat and the screen stays open: the early tap is simply ignored.
        assertNull(sentToWeChat())
        assertFalse(a.isFinishing)
    }

    @Test
    fun webPageShare_sendsThePageWithItsTitleAndText() {
        installWeChat()
        // A page on the local server's port; the share must send this URL unchanged.
        val page = "http://127.0.0.1:$port/guide.html"
        // start records an intent on the application, and the next line builds the real screen
        // from it.
        WebNewActivity.start(title = "Diet guide", content = "Less salt", url = page, isShare = true, context = app)
        val w = start(WebNewActivity::class.java, shadowOf(app).nextStartedActivity)
        tap(w.titleBar().rightImageView())
        shareSheetTap(R.id.iv_share_pyq)
        val req = shareRequest()
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene)
        assertEquals(listOf("Diet guide", "Less salt", page),
            listOf(req.message.title, req.message.description, (req.message.mediaObject as WXWebpageObject).webpageUrl))
    }

    @Test
    fun withoutWeChat_aShareOnlyAsksToInstallIt() {
        WebNewActivity.start(title = "Diet guide", url = "http://127.0.0.1:$port/guide.html", isShare = true, context = app)
        val w = start(WebNewActivity::class.java, shadowOf(app).nextStartedActivity)
        tap(w.titleBar().rightImageView())
        shareSheetTap(R.id.iv_share_wx)
        // No WeChat package is installed in this test, so the app shows its install prompt instead
        // of sending.
        assertEquals("请先安装微信", toast())
        assertNull(sentToWeChat())
    }

    /** WeChat's answer as WeChat sends it, through the SDK's channel to the app's wxapi.WXEntryActivity. */
    private fun answerFromWeChat(resp: BaseResp): Intent {
        // The SDK's channel starts the target package's entry activity with the response bundle,
        // the way WeChat would.
        MMessageActV2.send(app, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID"
            bundle = Bundle().also { resp.toBundle(it) }
        })
        // The token extra is put on the started intent before it reaches WXEntryActivity, because
        // the SDK looks for it when handling an incoming intent.
        return shadowOf(app).nextStartedActivity.putExtra("wx_token_key", "com.tencent.mm.openapi.token")
    }

    @Test
    fun weChatAuthAnswer_postsItsCodeAsWechatRegister_andADeniedOneOnlySaysSo() {
        installWeChat()
        // the bus sends through the receiver of the first application it saw; each test here has its own
        if (AppUtils.getApp() !== app) {
            val receiver = LiveEventBusCore::class.java.getDeclaredField("receiver").apply { isAccessible = true }
                .get(LiveEventBusCore.get()) as BroadcastReceiver
            app.registerReceiver(receiver, IntentFilter("intent.action.ACTION_LEB_IPC"))
        }
        // Collects everything posted on the WechatRegister channel; the finally block removes the
        // observer so it cannot outlive the test.
        val codes = mutableListOf<Any>()
        val observer = Observer<Any> { codes += it }
        LiveEventBus.get<Any>("WechatRegister").observeForever(observer)
        try {
            val answer = answerFromWeChat(SendAuth.Resp().apply { code = "auth-7"; errCode = BaseResp.ErrCode.ERR_OK })
            assertEquals(WXEntryActivity::class.java.name, answer.component!!.className)
            val entry = start(WXEntryActivity::class.java, answer)
            // The code arrives through the bus after a delay, so the test waits for it.
            waitFor("the code") { codes.isNotEmpty() }
            assertEquals(listOf<Any>("auth-7"), codes)
            // The entry screen finishes itself once it has handled the answer.
            assertTrue(entry.isFinishing)

            val denied = start(WXEntryActivity::class.java,
                answerFromWeChat(SendAuth.Resp().apply { code = "auth-8"; errCode = BaseResp.ErrCode.ERR_AUTH_DENIED }))
            // Runs the work posted to the main looper before the toast and codes are checked.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("发送被拒绝", toast())
            assertEquals(listOf<Any>("auth-7"), codes)
            assertTrue(denied.isFinishing)
        } finally {
            LiveEventBus.get<Any>("WechatRegister").removeObserver(observer)
        }
    }

    @Test
    fun weChatPay_handsThePayRequestBuiltFromTheOrderToWeChat() {
        installWeChat()
        // Every field except out_trade_no is compared below against the PayReq that WeChat
        // receives.
        val order = WxPayDataBean(appId = "wxapp1", partnerId = "1900", prepayId = "wx-prepay-9", packageValue = "Sign=WXPay",
            nonceStr = "n0nce", timeStamp = "1700000000", sign = "s1gn", out_trade_no = "T-9")
        // initPayType selects WeChat pay before pay hands over the order.
        PayManager.getInstance(app).initPayType(PayManager.WX_PAY_TYPE).pay(order)
        val sent = sentToWeChat()!!
        // The intent targets the pay entry class that installWeChat declared in its meta-data.
        assertEquals("com.tencent.mm.PayEntry", sent.component!!.className)
        val req = PayReq().apply { fromBundle(sent.extras) }
        assertEquals(listOf("wxapp1", "1900", "wx-prepay-9", "Sign=WXPay", "n0nce", "1700000000", "s1gn"),
            listOf(req.appId, req.partnerId, req.prepayId, req.packageValue, req.nonceStr, req.timeStamp, req.sign))
    }
}
