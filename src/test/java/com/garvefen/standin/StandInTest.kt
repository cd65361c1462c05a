package com.garvefen.standin

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.After
import org.junit.BeforeClass
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket

/**
 * Base of the tests that run the app against the backend stand-in: healthapp.server points at a free port before
 * DoctorApp starts, each test serves its own data there, and the stand-in stops after each test.
 */
abstract class StandInTest {
    protected val standIn = BackendStandIn()

    companion object {
        // One port for the whole run: singletons such as FileUploadManager keep the server they were made with.
        val port = ServerSocket(0).use { it.localPort }

        @BeforeClass
        @JvmStatic
        fun pointAppAtStandIn() {
            System.setProperty("healthapp.server", "http://127.0.0.1:$port")
        }
    }

    @After
    fun stopStandIn() {
        standIn.stop()
    }

    protected fun serve(data: Map<String, Any?>) = standIn.start(data, port)

    protected fun waitFor(what: String, condition: () -> Boolean) {
        repeat(1000) { // 20 s at least: a loaded machine answers slowly
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    protected fun View.withText(text: String): View? = when {
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).withText(text) }
        else -> null
    }
}
