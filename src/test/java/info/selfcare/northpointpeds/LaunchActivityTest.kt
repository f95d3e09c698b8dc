/*
 * Starts LaunchActivity with a title and a URL extra, checks the splash shows the app name, waits
 * for the splash to finish itself, then checks that HostActivity was started with the same two
 * extras passed along.
 */
package info.selfcare.northpointpeds

import android.content.Intent
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchActivityTest {

    @Test
    fun splashThenHostActivityWithTheLaunchExtras() {
        val launch = Intent().putExtra("title", "Clinic news").putExtra("url", "https://example.org/news")
        val controller = Robolectric.buildActivity(LaunchActivity::class.java, launch).setup()
        val activity = controller.get()
        // The splash layout is the first child of the content view, with its text as its own first
        // child.
        val splash = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val splashText = splash.getChildAt(0) as TextView
        assertEquals(activity.getString(R.string.app_name), splashText.text.toString())

        val deadline = System.currentTimeMillis() + 10_000
        // Polls up to 10 seconds of real time in 50 ms steps, since the splash ends on its own
        // schedule.
        while (!activity.isFinishing && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertTrue(activity.isFinishing)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(HostActivity::class.java.name, started.component?.className)
        assertEquals("Clinic news", started.getStringExtra("title"))
        assertEquals("https://example.org/news", started.getStringExtra("url"))
    }
}
