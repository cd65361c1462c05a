/*
 * Shows MyFragment inside FragContainerActivity and follows each row's tap to the screen or intent
 * it starts, with AppVm's LiveData and the shared preferences as the state the tests share. The
 * fields capture AppVm's user and config values when the test instance is made, and `closeScreens`
 * puts them back, clears the update info and the is_update flag, and destroys the screens, so one
 * test's changes do not reach the next. `loadedConfig` fetches the config and waits for it, so a
 * late answer cannot overwrite values a test sets afterwards.
 */
package com.garvefen.healthdoctor

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.garvefen.common.act.WebActivity
import com.garvefen.common.androidktx.core.getObject
import com.garvefen.common.androidktx.core.putString
import com.garvefen.common.androidktx.core.sp
import com.garvefen.common.androidktx.util.DirManager
import com.garvefen.common.androidktx.widget.SuperLayout
import com.garvefen.common.base.FragContainerActivity
import com.garvefen.common.bean.ConfigCode
import com.garvefen.common.bean.ConfigInfo
import com.garvefen.common.bean.Hospital
import com.garvefen.common.bean.User
import com.garvefen.common.vm.AppVm
import com.garvefen.common.vm.UpdateVM
import com.garvefen.common.vm.fetchConfigCode
import com.garvefen.common.vm.fetchConfigInfo
import com.garvefen.healthdoctor.act.HelperActivity
import com.garvefen.healthdoctor.act.LoginActivity
import com.garvefen.healthdoctor.act.ProfileActivity
import com.garvefen.healthdoctor.act.SystemActivity
import com.garvefen.healthdoctor.fragment.MyFragment
import com.garvefen.standin.StandInTest
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config as RobolectricConfig
import org.robolectric.shadows.ShadowDialog
import com.garvefen.common.R as CR

/**
 * The "my" page (MyFragment) and what it opens: profile, customer service, settings and log out,
 * the agreements and the manual update check.
 */
@RunWith(RobolectricTestRunner::class)
@RobolectricConfig(qualifiers = "h1600dp")
class MyJobsTest : StandInTest() {
    /**
     * Controllers of every activity built by `start`, torn down after each test.
     */
    private val screens = mutableListOf<ActivityController<*>>()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test method, so these hold the AppVm values as they
     * stood before that test ran.
     */
    private val user = AppVm.user.value
    private val config = AppVm.config.value
    private val configInfo = AppVm.configInfo.value
    private val configCode = AppVm.configCode.value

    @After
    fun closeScreens() {
        screens.forEach { it.pause().stop().destroy() }
        AppVm.user.value = user
        AppVm.config.value = config
        AppVm.configInfo.value = configInfo
        AppVm.configCode.value = configCode
        // Clearing the update info keeps an earlier check from deciding what the next test's
        // update row shows.
        UpdateVM.updateInfo.value = null
        sp("system_group").edit().putBoolean("is_update", false).commit()
    }

    /**
     * Builds the activity from the intent, takes it through resume and records its controller for
     * teardown.
     */
    private fun <T : Activity> start(cls: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(cls, intent).setup().also { screens += it }.get()

    /** Shows MyFragment the way a host shows a fragment: in FragContainerActivity. */
    private fun my(): FragContainerActivity {
        // `start` queues its intent on the application; the next line takes that intent and builds
        // the activity from it.
        FragContainerActivity.start("我的", MyFragment::class.java.name)
        return start(FragContainerActivity::class.java, shadowOf(app).nextStartedActivity)
    }

    /**
     * Takes the next intent the host started and fails unless it targets `cls`.
     */
    private fun opened(host: Activity, cls: Class<*>): Intent {
        val next = shadowOf(host).nextStartedActivity
        assertEquals(cls.name, next.component!!.className)
        return next
    }

    /** The config as the app loads it at its start; waiting for it lets no later answer overwrite what a test sets. */
    private fun loadedConfig(): ConfigInfo {
        // Clearing first makes the wait pass only once the new answer has been stored.
        AppVm.configInfo.value = null
        AppVm.getConfigInfov14()
        waitFor("the config") { AppVm.configInfo.value != null }
        return AppVm.configInfo.value!!
    }

    @Test
    fun profileShowsTheDoctorOnThePageAndInItsOwnScreen() {
        AppVm.user.value = User(doctor_id = 7, doctor_name = "王医生", title = "主任医师", remarks = null, gender = 2,
            skill = "心内科")
        val host = my()
        // With `remarks` null, the intro shows the placeholder "无".
        assertEquals(listOf("王医生", "主任医师", "无"), listOf(R.id.tvName, R.id.tvTitle, R.id.tvIntro)
            .map { host.findViewById<TextView>(it).text.toString() })

        host.findViewById<View>(R.id.llAvatar).performClick()
        val profile = start(ProfileActivity::class.java, opened(host, ProfileActivity::class.java))
        // Reads the right-hand text of a SuperLayout row in the profile screen.
        fun row(id: Int) = profile.findViewById<SuperLayout>(id).rightTextView().text.toString()
        // no hospital shows "无"
        assertEquals(listOf("王医生", "女", "主任医师", "无", "心内科"),
            listOf(R.id.slName, R.id.slGender, R.id.slType, R.id.slHospital, R.id.slSkill).map { row(it) })

        // Changing the user LiveData updates the open profile screen after the looper runs.
        AppVm.user.value = AppVm.user.value!!.copy(hospital = Hospital(hospital_name = "第一医院"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("第一医院", row(R.id.slHospital))
    }

    @Test
    fun serviceLineDialsTheConfiguredNumberOnlyOnceTheConfigIsLoaded() {
        serve(mapOf("POST /api/config/info_v1_4" to mapOf("config" to mapOf("service_tel" to "400-800-1234"))))
        // The dial check needs CALL_PHONE granted, so the test grants it before any tap.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        // Keeps the loaded config so it can be put back after the null case.
        val loaded = loadedConfig().config
        val host = my()
        host.findViewById<View>(R.id.slService).performClick()
        val helper = start(HelperActivity::class.java, opened(host, HelperActivity::class.java))
        val tel = helper.findViewById<View>(R.id.tvServiceTel)

        // With no config held, the tap shows a failure toast and starts nothing.
        AppVm.config.value = null
        tel.performClick()
        assertEquals("电话获取失败", toast())
        assertNull(shadowOf(app).nextStartedActivity)

        AppVm.config.value = loaded
        tel.performClick()
        val dial = shadowOf(app).nextStartedActivity
        // The number comes from service_tel in the config answer and is passed to the dialer as a
        // tel: URI.
        assertEquals(listOf(Intent.ACTION_DIAL, Uri.parse("tel:400-800-1234")), listOf(dial.action, dial.data))
    }

    @Test
    fun logoutClearsTheSessionAndOpensTheLogin() {
        AppVm.user.value = User(doctor_id = 7, doctor_name = "王医生")
        // The session token is stored under "token" in user_group, which logout must clear.
        sp("user_group").putString("token", "t1")
        val host = my()
        host.findViewById<View>(R.id.slSystem).performClick()
        val system = start(SystemActivity::class.java, opened(host, SystemActivity::class.java))
        assertTrue(system.findViewById<TextView>(R.id.tvVersion).text.startsWith("橙杏"))

        system.findViewById<View>(R.id.btnLogout).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(AppVm.user.value)
        assertNull(sp("user_group").getString("token", null))
        val login = shadowOf(app).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // The default of -1 shows that the extra was really sent with the value 0.
        assertEquals(0, login.getIntExtra("is_show_logout", -1))
    }

    @Test
    fun agreementsOpenInTheWebPageAfterTheConfigIsFetched() {
        serve(mapOf("POST /api/config/info_v1_4" to mapOf("cancellationAgreement" to "https://a.example/zx",
            "useAgreement" to "https://a.example/xy", "privacyAgreement" to "https://a.example/ys")))
        loadedConfig()
        // Clearing the loaded value makes the page find no config, so a tap fetches it again.
        AppVm.configInfo.value = null
        val host = my()
        // with no config yet, a tap fetches it and opens nothing
        val fetched = standIn.requests.size
        host.findViewById<View>(R.id.slXY).performClick()
        waitFor("the config fetched again") {
            AppVm.configInfo.value != null && standIn.requests.drop(fetched).any { it.path == "/api/config/info_v1_4" }
        }
        assertNull(shadowOf(host).nextStartedActivity)

        // Each row maps to its title and to the url taken from the config answer.
        for ((id, page) in listOf(R.id.slZX to ("注销协议" to "https://a.example/zx"),
                R.id.slXY to ("用户协议" to "https://a.example/xy"), R.id.slYS to ("隐私政策" to "https://a.example/ys"))) {
            host.findViewById<View>(id).performClick()
            val web = opened(host, WebActivity::class.java)
            assertEquals(page, web.getStringExtra("title") to web.getStringExtra("url"))
        }
    }

    @Test
    fun aFailedConfigFetch_keepsTheConfigInfoAndCodeAlreadyHeldAndStored() {
        val info = "POST /api/config/info_v1_4"
        val code = "POST /api/config/code/get"
        serve(mapOf(info to mapOf("useAgreement" to "https://a.example/xy"), code to mapOf("DOCTOR_TITLE" to listOf(mapOf("code_value" to 3)))))
        // The first fetch succeeds and stores both values in AppVm and in config_group.
        runBlocking { fetchConfigInfo(); fetchConfigCode() }
        // Both endpoints now answer 500 with an empty body.
        for (key in listOf(info, code)) answer(key, mapOf("\$status" to 500, "\$body" to ""))
        // Both fetches return null on the failure, yet the values already held and stored stay as
        // they were.
        runBlocking { assertNull(fetchConfigInfo()); assertNull(fetchConfigCode()) }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("https://a.example/xy", AppVm.configInfo.value?.useAgreement)
        assertEquals("https://a.example/xy", sp("config_group").getObject<ConfigInfo>("configInfo")?.useAgreement)
        assertEquals(1, AppVm.configCode.value?.DOCTOR_TITLE?.size)
        assertEquals(1, sp("config_group").getObject<ConfigCode>("ConfigCode")?.DOCTOR_TITLE?.size)
    }

    /**
     * The force list holds only 3.0.0, so whatever version is passed can be put off.
     */
    private fun updateAnswer(version: String) = mapOf("GET /api/apk/info" to mapOf("version" to version,
        "update_info" to "修复问题", "forceUpdateVersionsList" to listOf("3.0.0"), "url" to "http://127.0.0.1:$port/files/new.apk"),
        "GET /files/new.apk" to mapOf("\$body" to "APK"))

    @Test
    fun manualUpdateCheckSaysUpToDate() {
        UpdateVM.updateInfo.value = null
        // 3.1.4 is the installed version, so the check finds nothing newer.
        serve(updateAnswer("3.1.4"))
        val host = my()
        host.findViewById<View>(R.id.sl_update).performClick()
        waitFor("the up-to-date toast") { toast() == "当前已是最新版本" }
        // The check sends the app's package name as pkg_name.
        assertEquals(listOf(app.packageName), standIn.requests.single { it.path == "/api/apk/info" }.query["pkg_name"])
        // Without a newer version the red dot stays hidden.
        assertEquals(View.GONE, host.findViewById<View>(R.id.tv_red).visibility)
    }

    @Test
    fun manualUpdateCheckOffersANewerVersion() {
        UpdateVM.updateInfo.value = null
        // 3.2.0 is newer than the installed 3.1.4, so a popup and the red dot are expected.
        serve(updateAnswer("3.2.0"))
        val host = my()
        host.findViewById<View>(R.id.sl_update).performClick()
        waitFor("the update popup") {
            ShadowDialog.getLatestDialog()?.let { it.isShowing && it.findViewById<TextView>(CR.id.tvContent) != null } == true
        }
        val popup = ShadowDialog.getLatestDialog()
        assertEquals("修复问题", popup.findViewById<TextView>(CR.id.tvContent).text.toString())
        // not in the force list: it can be put off
        assertEquals(View.VISIBLE, popup.findViewById<View>(CR.id.tvCancel).visibility)
        assertEquals(View.VISIBLE, host.findViewById<View>(R.id.tv_red).visibility)
        assertTrue(sp("system_group").getBoolean("is_update", false))

        // 立即更新: the downloaded apk is handed to the installer (MainActivityII, the page's host, sets the download folder)
        DirManager.init(app)
        popup.findViewById<View>(CR.id.tvConfirm).performClick()
        var install: Intent? = null
        // The assignment inside the condition keeps the intent that was started for the checks
        // that follow.
        waitFor("the install intent") { install = shadowOf(app).nextStartedActivity; install != null }
        assertEquals(listOf(Intent.ACTION_VIEW, "application/vnd.android.package-archive"), listOf(install!!.action, install!!.type))
        // Reading through the content resolver shows the URI points at the downloaded file.
        assertEquals("APK", app.contentResolver.openInputStream(install!!.data!!)!!.reader().readText())
    }
}
