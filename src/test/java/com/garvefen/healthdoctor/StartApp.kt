/*
 * Runs the application under Robolectric as a manual entry point, with backend answers taken from
 * a data file, and reports what the login screen shows and, if asked, the screen after it. The
 * companion starts BackendStandIn once before the class, publishes the address its start returns
 * as the healthapp.server property, and stops it afterwards. run builds LoginActivity from the
 * package's launch intent, then prints its texts and saves a PNG of it through show. Given a phone
 * and code, it fills them in, taps the policy and login views, then polls for the next started
 * activity and shows that one the same way.
 */
package com.garvefen.healthdoctor

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.garvefen.healthdoctor.act.LoginActivity
import com.garvefen.standin.BackendStandIn
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Not a test: starts the program under Robolectric against the backend stand-in (see the README).
 * -Dhealthapp.data=<data file> is what the stand-in answers; DoctorApp starts, the launcher's
 * LoginActivity opens, its texts are printed and it is saved as target/screen-login.png. With
 * -Dhealthapp.login=<phone>,<code> it then logs in and does the same for the screen it lands on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    companion object {
        private val standIn = BackendStandIn()

        @BeforeClass
        @JvmStatic
        fun startStandIn() {
            // The healthapp.data property picks the data file; without it the login data under
            // stubs/server is used.
            val data = File(System.getProperty("healthapp.data") ?: "stubs/server/login-data.json")
            // Published before run builds any screen, so the address is already set when the
            // application starts.
            System.setProperty("healthapp.server", standIn.start(data))
        }

        @AfterClass
        @JvmStatic
        fun stopStandIn() = standIn.stop()
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // The launcher intent for this package; the !! ends the run at once if the package
        // declares no launcher.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val login = Robolectric.buildActivity(LoginActivity::class.java, launch).setup().get()
        show("login", login.window.decorView)
        // Without healthapp.login the run stops after the login screen; otherwise the value is
        // split at the comma into phone and code.
        val phoneAndCode = System.getProperty("healthapp.login")?.split(",") ?: return
        login.findViewById<EditText>(R.id.etPhone).setText(phoneAndCode[0])
        login.findViewById<EditText>(R.id.etCode).setText(phoneAndCode[1])
        login.findViewById<TextView>(R.id.tvPolicy).performClick()
        login.findViewById<TextView>(R.id.tvLogin).performClick()
        // Polls up to 250 times, idling the main looper and then sleeping 20 ms, which gives login
        // at least five seconds to start its next screen.
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (shadowOf(login).peekNextStartedActivity() != null) {
                val next = shadowOf(login).nextStartedActivity
                // Builds whichever activity the intent names, found by class name and checked to
                // be an Activity.
                val cls = Class.forName(next.component!!.className).asSubclass(android.app.Activity::class.java)
                val screen = Robolectric.buildActivity(cls, next).setup().get()
                shadowOf(Looper.getMainLooper()).idle()
                show(cls.simpleName, screen.window.decorView)
                return
            }
            Thread.sleep(20)
        }
        println("still on the login screen")
    }

    private fun show(name: String, root: View) {
        println("== $name")
        printTexts(root)
        // createBitmap rejects a zero size, so each side is at least 1 pixel even for a view never
        // laid out.
        val bitmap = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target").mkdirs()
        // Saved as target/screen-<name>.png at full quality, with target created first if missing.
        File("target/screen-$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun printTexts(view: View) {
        // Skips invisible and gone views together with all their children.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) {
            // An empty text prints the hint instead, and a view with neither prints nothing.
            val text = if (view.text.isNullOrEmpty()) view.hint else view.text
            if (!text.isNullOrEmpty()) println("${view.javaClass.simpleName}: $text")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
