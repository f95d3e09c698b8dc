/*
 * Checks the nav bar, the drawer and the tab bar by starting home three times. The first run uses
 * the shipped config; before each later run, appDef rewrites config/application.json with another
 * navigation style. Each startHome after appDef returns a new host that reads the rewritten file.
 * Nav texts are icon-font glyphs, so they are compared with getIcon results rather than fixed
 * strings.
 */
package info.selfcare.northpointpeds

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velvetro.ccframework.fragment.CCFragSettings
import info.selfcare.northpointpeds.ContentHost.putFile
import info.selfcare.northpointpeds.ContentHost.assertShows
import info.selfcare.northpointpeds.ContentHost.shows
import info.selfcare.northpointpeds.ContentHost.startHome
import info.selfcare.northpointpeds.ContentHost.tap
import info.selfcare.northpointpeds.ContentHost.tapId
import info.selfcare.northpointpeds.ContentHost.title
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 3: the nav bar (titles, back, "?" and the tutorial's close), the drawer and the tab bar. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp")
class NavBarTest {

    private fun navText(host: HostActivity, id: Int) = host.findViewById<TextView>(id).text.toString()

    /**
     * Replaces the whole application config, keeping only a client id, the style, the navigation
     * resource and three icon fonts.
     */
    private fun appDef(style: String) = putFile("config/application.json",
        """{"client_id": "1", "navigationStyle": "$style", "navigationResource": "navigation.json",
           "icon_fonts": ["fontawesome", "ionicons", "ac-medical-font"]}""")

    @Test
    fun navBarDrawerAndTabs() {
        var host = startHome()
        assertEquals("Northpoint Pediatrics", title(host))
        // Home's right button shows the question-circle glyph and opens the tutorial pager, which
        // close removes.
        assertEquals(host.getIcon(2000, "fa-question-circle"), navText(host, R.id.right_nav))
        tapId(host, R.id.right_nav)
        assertEquals("Welcome to Northpoint Pediatrics", navText(host, R.id.title_text))
        tapId(host, R.id.close)
        assertNull(host.findViewById(R.id.pager))

        tap(host, "Contact Us")
        assertEquals("Contact Us", title(host))
        // Off home, the left button shows the chevron glyph and goes back to home.
        assertEquals(host.getIcon(2000, "fa-chevron-left"), navText(host, R.id.left_nav_icon))
        tapId(host, R.id.left_nav_icon)
        assertEquals("Northpoint Pediatrics", title(host))
        // back at home leaves the app, and a second press before it is gone finds no screen to drop
        host.onBackPressed(); host.onBackPressed()
        // The first back at home finishes the activity, and the second must not fail.
        assertTrue(host.isFinishing)

        // the drawer, built from config/navigation.json (the home's left button is its inbox, so the
        // drawer opens through the host's toggle)
        appDef("drawer")
        host = startHome()
        assertTrue(host.appDef.isDrawer)
        host.toggleDrawer(); AppHost.idle()
        assertNotNull(host.findViewById(R.id.menu_list))
        // The open drawer lists its menu and a version line beginning with the app name.
        assertTrue(navText(host, R.id.version).startsWith(host.getString(R.string.app_name)))
        tap(host, "Contact")
        assertEquals("Contact Us", title(host))
        // Picking a drawer entry opens its screen and closes the drawer.
        assertNull(host.findViewById(R.id.menu_list))

        // the tab bar
        appDef("tabs")
        host = startHome()
        val tabs = host.findViewById<ViewGroup>(R.id.tabs)
        assertEquals(View.VISIBLE, host.findViewById<View>(R.id.tabs_holder).visibility)
        // The tab holder is visible with four tabs, and the Settings tab puts the settings
        // fragment in content_frame.
        assertEquals(4, tabs.childCount)
        assertShows(host, "Share")
        tap(host, "Settings")
        assertTrue(host.supportFragmentManager.findFragmentById(R.id.content_frame) is CCFragSettings)
    }
}
