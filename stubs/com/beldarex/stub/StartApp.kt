// The start: runs the stand-in backend (Backend.kt) and launches the app under Robolectric, its host
// here, from the launcher activity that the manifest names, pointed at the stand-in by the settings
// huwo.api_base and huwo.ws_url (see pom.xml); then prints the screen it reaches.
// Run with: mvn test -Dtest=StartApp
package com.beldarex.stub

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.beldarex.app.BuildConfig
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun start() {
        val backend = Backend.shared
        println("stand-in backend at ${BuildConfig.API_BASE}, user ${backend.account}")
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var screen: Activity = Robolectric.buildActivity(Class.forName(launch.component!!.className).asSubclass(Activity::class.java), launch).setup().get()
        println("launched ${screen.javaClass.simpleName}")
        // The splash routes on after its pause; follow it to the screen it opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        shadowOf(screen).nextStartedActivity?.let { next ->
            screen = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup().get()
        }
        println("screen reached: ${screen.javaClass.simpleName}")
        show(screen.window.decorView, "  ")
    }

    private fun show(v: View, indent: String) {
        if (v.visibility != View.VISIBLE) return
        if (v is EditText) println("$indent[${v.hint}] ${v.text}")
        else if (v is TextView && v.text.isNotBlank()) println("$indent${v.text}")
        if (v is ViewGroup) (0 until v.childCount).forEach { show(v.getChildAt(it), indent) }
    }
}
