/*
 * Boots the app under Robolectric, then drives LoginActivity and MainActivityII and checks the
 * requests they send to the local server, the session kept in SpHelper and AppVm, the toasts and
 * the started intents. `launchLogin` builds the login screen from the package's launch intent,
 * which a lambda can change first, and `fill` types the phone number and code and may tick the
 * agreement. The invalid-input cases check that a toast appears and no request is sent. The
 * expired-token case starts from `AppVm.getRemindData` and passes the resulting intent back into
 * `launchLogin`.
 */
package com.garvefen.healthdoctor

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.garvefen.common.App
import com.garvefen.common.androidktx.okhttp.OkWrapper
import com.garvefen.common.data.SpHelper
import com.garvefen.common.record.TUIConfig
import com.garvefen.common.vm.AppVm
import com.garvefen.common.widget.floatwindow.CxydActivityLifecycleCallbacks
import com.garvefen.healthdoctor.act.LoginActivity
import com.garvefen.healthdoctor.act.MainActivityII
import com.garvefen.standin.StandInTest
import com.qmuiteam.qmui.widget.tab.QMUITabSegment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The start of the app (DoctorApp, then the launcher's LoginActivity), the login by phone and SMS
 * code against the backend stand-in, the forced re-login and the main screen's tabs.
 */
@RunWith(RobolectricTestRunner::class)
class LoginFlowTest : StandInTest() {
    /**
     * Read on each call, so every test gets its own application.
     */
    private fun app(): Application = RuntimeEnvironment.getApplication()

    private fun launchLogin(extra: Intent.() -> Unit = {}): LoginActivity {
        val intent = app().packageManager.getLaunchIntentForPackage(app().packageName)!!
        // Lets a test change the intent before the screen is built, as the expired-token test does
        // with `putExtras`.
        intent.extra()
        return Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
    }

    private fun LoginActivity.fill(phone: String, code: String, tick: Boolean) {
        findViewById<EditText>(R.id.etPhone).setText(phone)
        findViewById<EditText>(R.id.etCode).setText(code)
        // A click on tvPolicy flips the tick, so filling twice with tick = true would remove it
        // again.
        if (tick) findViewById<TextView>(R.id.tvPolicy).performClick()
    }

    // the text of the last toast (ToastUtils may put it in the toast's own view)
    private fun lastToast(): String? {
        // With no toast at all this returns null, even if some text is still held.
        val toast = ShadowToast.getLatestToast() ?: return null
        val text = ShadowToast.getTextOfLatestToast()?.toString()
        if (!text.isNullOrEmpty()) return text
        return toast.view?.findViewById<TextView>(android.R.id.message)?.text?.toString()
    }

    private fun requestsTo(path: String) = standIn.requests.filter { it.path == path }

    @Test
    fun startRunsEveryStepAndShowsTheLoginScreen() {
        serve(emptyMap())
        val app = app()
        // Robolectric creates the manifest's application class, so this confirms the app's own
        // class is the one running.
        assertTrue(app is DoctorApp)
        // every step of App.onCreate ran: the proxy, the doctor flag, the recorders' folder, the
        // http setup and, last of all, the activity callbacks
        assertTrue(App.appProxy is DoctorAppProxy)
        assertTrue(AppVm.isDoctor)
        assertTrue(TUIConfig.getRecordDir().endsWith("record/"))
        assertEquals("http://127.0.0.1:$port/api/", OkWrapper.baseUrl)
        assertTrue(OkWrapper.headers.contains("userType" to "3"))
        // Reflection reads Application's private list of lifecycle callbacks, since there is no
        // public getter for it.
        val callbacks = Application::class.java.getDeclaredField("mActivityLifecycleCallbacks")
            .apply { isAccessible = true }.get(app) as List<*>
        assertTrue(callbacks.any { it is CxydActivityLifecycleCallbacks })

        val login = launchLogin()
        assertNotNull(login.findViewById<EditText>(R.id.etPhone))
        assertNotNull(login.findViewById<TextView>(R.id.tvGetCode))
    }

    @Test
    fun getCodeSendsTheSmsAndStartsTheCountDown() {
        serve(mapOf("POST /api/doctor/sms/send" to "ok"))
        val login = launchLogin()
        // Only the phone number matters for sending the code, so the code field is left empty.
        login.fill("13800000000", "", tick = true)
        login.findViewById<TextView>(R.id.tvGetCode).performClick()

        // The get-code control is disabled while the countdown runs.
        waitFor("the count down") { !login.findViewById<TextView>(R.id.tvGetCode).isEnabled }
        // Form values come back as lists, one entry per value sent.
        assertEquals(listOf("13800000000"), requestsTo("/api/doctor/sms/send").single().form["phone"])
    }

    @Test
    fun loginSavesTheSessionAndOpensTheMainScreen() {
        serve(
            mapOf(
                "POST /api/doctor/login" to mapOf("token" to "tk-1", "imToken" to "im-1", "termDays" to 30),
                "POST /api/doctor/self" to mapOf("doctor_id" to 7, "doctor_name" to "王医生")
            )
        )
        val login = launchLogin()
        login.fill("13800000000", "123456", tick = true)
        login.findViewById<TextView>(R.id.tvLogin).performClick()

        // `peek` waits without taking the intent off the queue, so the next line can still read
        // it.
        waitFor("the main screen") { shadowOf(login).peekNextStartedActivity() != null }
        assertEquals(MainActivityII::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertTrue(login.isFinishing)
        val sent = requestsTo("/api/doctor/login").single().form
        assertEquals(listOf("13800000000"), sent["phone"])
        assertEquals(listOf("123456"), sent["code"])
        // the session is kept where the interceptors read it and sent with the next request
        assertEquals("tk-1", SpHelper.getToken())
        // The token from the login answer came back as a header on the very next request,
        // doctor/self.
        assertEquals("tk-1", requestsTo("/api/doctor/self").single().headers["token"])
        assertEquals(7L, AppVm.user.value?.doctor_id)
    }

    @Test
    fun refusedInputsSendNothing() {
        // Login gets an answer, so any request that slipped through would succeed and be visible;
        // the test requires that none is made.
        serve(mapOf("POST /api/doctor/login" to mapOf("token" to "tk-1", "imToken" to "", "termDays" to 1)))
        val login = launchLogin()
        // phone, code, agreement ticked, the message LoginActivity shows
        val cases = listOf(
            Triple("13800000000", "123456", false) to "请您仔细阅读并勾选《隐私政策》和《用户协议》",
            Triple("", "123456", true) to "请输入手机号",
            Triple("12345", "123456", true) to "请输入正确的手机号",
            Triple("13800000000", "", true) to "请输入验证码",
            Triple("13800000000", "1234567", true) to "请输入正确的验证码"
        )
        // Tracks the current tick, because each click flips it; for example the first case wants
        // false and needs no click, and the second wants true and needs one.
        var ticked = false
        for ((input, message) in cases) {
            val (phone, code, tick) = input
            login.findViewById<EditText>(R.id.etPhone).setText(phone)
            login.findViewById<EditText>(R.id.etCode).setText(code)
            if (tick != ticked) {
                login.findViewById<TextView>(R.id.tvPolicy).performClick()
                ticked = tick
            }
            login.findViewById<TextView>(R.id.tvLogin).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(message, lastToast())
        }
        // Gives any background request time to reach the server before the check for none.
        Thread.sleep(200)
        assertTrue(requestsTo("/api/doctor/login").isEmpty())
        assertEquals(null, shadowOf(login).peekNextStartedActivity())
    }

    @Test
    fun expiredTokenSendsTheUserBackToLogin() {
        // The HTTP call succeeds, but the body carries code 99, which the app treats as an expired
        // session.
        serve(mapOf("POST /api/fdt/doctor-remind" to mapOf("\$body" to mapOf("code" to 99, "msg" to "token expired"))))
        SpHelper.saveToken("old-token")

        AppVm.getRemindData()

        val application = shadowOf(app())
        waitFor("the login screen") { application.peekNextStartedActivity() != null }
        val intent = application.nextStartedActivity
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)
        // The code from the body, 99, is passed on as the is_show_logout extra.
        assertEquals(99, intent.getIntExtra("is_show_logout", 0))
        assertEquals("old-token", requestsTo("/api/fdt/doctor-remind").single().headers["token"])
        // The old token was still sent with the request, and only after the answer was it removed.
        assertEquals(null, SpHelper.getToken())

        // Starting the login screen with those extras shows the expiry message.
        launchLogin { putExtras(intent) }
        assertEquals("身份验证已过期\n请重新登录", lastToast())
    }

    @Test
    fun mainScreenOpensOnTheWorkbenchSwitchesTabsAndBackGoesHome() {
        serve(emptyMap())
        val main = Robolectric.buildActivity(MainActivityII::class.java).setup().get()
        val pager = main.findViewById<ViewPager>(R.id.pager)
        val tabs = main.findViewById<QMUITabSegment>(R.id.mBottomTabSegment)

        assertEquals(3, tabs.tabCount)
        // The main screen opens on page 1, the workbench, out of three tabs.
        assertEquals(1, pager.currentItem)
        tabs.selectTab(2)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, pager.currentItem)
        tabs.selectTab(0)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, pager.currentItem)

        // back sends the app to the home screen instead of closing the main screen
        main.onBackPressed()
        assertTrue(shadowOf(main).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
        // The screen stays open; it only starts the home intent.
        assertTrue(!main.isFinishing)
    }
}
