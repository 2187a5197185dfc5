/*
 * The app's start here, where Robolectric is its host as Android would be: starts the backend stand-in,
 * points sellanor.api.base at it, resolves the manifest's launcher activity through the package manager
 * (MAIN/LAUNCHER, or MAIN/LEANBACK_LAUNCHER with -Dtv=true), starts it as a launcher does, follows the
 * activity that the app starts in its place and prints the texts of the screen it lands on.
 * Run: mvn test -Dtest=AppStart (not part of the plain test run).
 */
package stubs

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        println("Backend stand-in at ${StubBackend.shared.base}")
        val app = RuntimeEnvironment.getApplication()
        val category = if (System.getProperty("tv") == "true") Intent.CATEGORY_LEANBACK_LAUNCHER else Intent.CATEGORY_LAUNCHER
        var intent: Intent? = Intent(Intent.ACTION_MAIN).addCategory(category).setPackage(app.packageName)
        val launcher = app.packageManager.resolveActivity(intent!!, 0)!!.activityInfo
        intent!!.setClassName(launcher.packageName, launcher.name)
        var activity: Activity? = null
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            println("Started ${type.name}")
            activity = Robolectric.buildActivity(type, intent).setup().get()
            intent = shadowOf(activity).nextStartedActivity
        }
        print(activity!!.window.decorView)
    }

    private fun print(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) println("  [${view.text.ifEmpty { view.hint ?: "" }}]")
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i))
    }
}
