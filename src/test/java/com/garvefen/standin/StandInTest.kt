package com.garvefen.standin

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.LiveData
import com.garvefen.common.vm.AppVm
import com.garvefen.common.vm.FriendListVM
import com.garvefen.common.vm.PlayerVM
import com.garvefen.common.vm.TermUserListVM
import com.garvefen.common.vm.UpdateVM
import com.garvefen.healthdoctor.vm.DoctorVM
import com.google.gson.Gson
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket

/**
 * Base of the tests that run the app against the backend stand-in: healthapp.server points at a free port before
 * DoctorApp starts, each test serves its own data there, and the stand-in stops after each test.
 */
abstract class StandInTest {
    protected val standIn = BackendStandIn()

    /** The OSS STS token that uploads ask for first. */
    protected val oss = mapOf("/api/oss/sts/token" to mapOf("\$body" to mapOf("StatusCode" to 200, "AccessKeyId" to "id",
        "AccessKeySecret" to "secret", "SecurityToken" to "token", "Expiration" to "2099-01-01T00:00:00Z")))

    companion object {
        // One port for the whole run: singletons such as FileUploadManager keep the server they were made with.
        val port = ServerSocket(0).use { it.localPort }

        @BeforeClass
        @JvmStatic
        fun pointAppAtStandIn() {
            System.setProperty("healthapp.server", "http://127.0.0.1:$port")
        }
    }

    /**
     * Robolectric empties the main looper between tests: a value that a previous test's background work posted to a
     * process-wide LiveData (AppVm, DoctorVM, ...) then never arrives, and LiveData waits for that post before it posts
     * again. Deliver such posts first.
     */
    @Before
    fun deliverPostsLeftByAnEarlierTest() {
        fun field(name: String) = LiveData::class.java.getDeclaredField(name).apply { isAccessible = true }
        val notSet = field("NOT_SET").get(null)
        listOf(AppVm, DoctorVM, FriendListVM, PlayerVM, TermUserListVM, UpdateVM)
            .flatMap { vm -> vm.javaClass.declaredFields.map { it.isAccessible = true; it.get(vm) } }
            .filterIsInstance<LiveData<*>>().filter { field("mPendingData").get(it) !== notSet }
            .forEach { (field("mPostValueRunnable").get(it) as Runnable).run() }
    }

    @After
    fun stopStandIn() {
        standIn.stop()
    }

    protected fun serve(data: Map<String, Any?>) = standIn.start(data, port)

    /** Changes the stand-in's answer for a key from now on. */
    protected fun answer(key: String, value: Any) = BackendStandIn::class.java.getDeclaredField("data")
        .apply { isAccessible = true }.get(standIn).let { (it as JsonObject).add(key, Gson().toJsonTree(value)) }

    protected fun waitFor(what: String, condition: () -> Boolean) {
        repeat(1000) { // 20 s at least: a loaded machine answers slowly
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** The latest toast's text, whether the toast holds it as text or (ToastUtils) in its own view. */
    protected fun toast() = ShadowToast.getTextOfLatestToast()?.toString()?.ifEmpty { null }
        ?: ShadowToast.getLatestToast()?.view?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    protected fun View.withText(text: String): View? = when {
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).withText(text) }
        else -> null
    }
}
