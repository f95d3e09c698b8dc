/*
 * Runs the app's real start: LaunchActivity first, then the HostActivity it asks for, on a tall
 * screen set by the class qualifier. On the first run the disclaimer shows with the tutorial
 * overlay above it. The test swipes and closes the overlay, then accepts the disclaimer, and home
 * appears. A second launch in the same test keeps the state the first one saved and must go
 * straight home.
 */
package info.selfcare.northpointpeds

import android.content.Intent
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.TextView
import com.google.firebase.FirebaseApp
import com.velvetro.acframework.fragment.ACTutorialPageFragment
import info.selfcare.northpointpeds.ContentHost.nextIntent
import info.selfcare.northpointpeds.ContentHost.page
import info.selfcare.northpointpeds.ContentHost.root
import info.selfcare.northpointpeds.ContentHost.assertShows
import info.selfcare.northpointpeds.ContentHost.shows
import info.selfcare.northpointpeds.ContentHost.tapId
import info.selfcare.northpointpeds.ContentHost.title
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Job 1: LaunchActivity, then HostActivity: the first run's disclaimer and tutorial, then home. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp")
class StartTest {

    /**
     * Waits up to ten seconds for LaunchActivity to finish, then builds HostActivity from the
     * intent it started, so the host receives whatever the launcher put in it.
     */
    private fun launchHost(): HostActivity {
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        val deadline = System.currentTimeMillis() + 10_000
        while (!launch.isFinishing && System.currentTimeMillis() < deadline) Thread.sleep(50)
        val next: Intent = shadowOf(launch).nextStartedActivity
        AppHost.installSigningCertificate()
        val host = Robolectric.buildActivity(HostActivity::class.java, next).setup().get()
        AppHost.idle()
        return host
    }

    private fun swipeLeft(host: HostActivity) {
        val overlay = host.findViewById<android.view.View>(R.id.page_overlay)
        // A drag from x 300 to x 100 within ten milliseconds reads as a left swipe, moving the
        // tutorial to its next page.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300f, 100f, 0))
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 100f, 100f, 0))
        AppHost.idle()
    }

    @Test
    fun firstRunShowsDisclaimerAndTutorialThenHomeAndLaterRunsGoHome() {
        val host = launchHost()
        // The Firebase project comes from the app's configuration, set up during launch.
        assertEquals("northpointpeds", FirebaseApp.getInstance().options.projectId)
        assertEquals("Disclaimer", title(host))
        assertTrue(page(host, R.id.webview_disclaimer).contains("Before you start"))

        // the tutorial overlay: its first page with its image, a swipe to the next, then close
        val pageTitle = { host.findViewById<TextView>(R.id.title_text).text.toString() }
        assertEquals("Welcome to Northpoint Pediatrics", pageTitle())
        assertNotNull(host.findViewById<ImageView>(R.id.screen_shot).drawable)
        swipeLeft(host)
        assertEquals("Check a symptom", pageTitle())
        tapId(host, R.id.close)
        // Closing removes the pager and every tutorial page fragment.
        assertNull(host.findViewById(R.id.pager))
        assertTrue(host.supportFragmentManager.fragments.none { it is ACTutorialPageFragment })

        // the full disclaimer, and the privacy policy in the browser
        tapId(host, R.id.btn_full_disclaimer)
        assertTrue(page(host, R.id.webview).contains("It is not medical advice"))
        ContentHost.back(host)
        tapId(host, R.id.btn_privacy_policy)
        // The privacy policy opens outside the app as a started intent.
        assertEquals("https://northpointpeds.example/privacy", nextIntent(host)?.dataString)

        // accept leads home
        tapId(host, R.id.btn_accept)
        assertEquals("Northpoint Pediatrics", title(host))
        assertShows(host, "Symptom Checker")
        println("Home screen:\n" + AppHost.dump(root(host)))

        // a later run goes straight home: tiles, social tiles, the contact tile
        val later = launchHost()
        assertEquals("Northpoint Pediatrics", title(later))
        assertFalse(shows(later, "I accept"))
        assertNull(later.findViewById(R.id.pager))
        assertShows(later, "Contact Us")
        // Three social media tiles are expected on home.
        assertEquals(3, later.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.gridview_social_media).adapter?.itemCount)
        assertShows(later, "Select as my Clinic")
    }
}
