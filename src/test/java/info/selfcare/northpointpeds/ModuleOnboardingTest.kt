/*
 * Opens the medications module from home with default preferences and walks its onboarding pager.
 * The test reads the current page's views, pages forward with each page's next button, and checks
 * that don't-show writes ModMDontShow as false, so the pager stays away on the next visit. Page
 * fragments live in the onboarding fragment's child manager, so the current page is found there by
 * matching its ARG_INDEX argument to the pager's current item.
 */
package info.selfcare.northpointpeds

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.velvetro.ccframework.fragment.onboarding.CCFragModularOnboarding
import com.velvetro.ccframework.fragment.onboarding.CCFragModularOnboardingPage
import info.selfcare.northpointpeds.ContentHost.back
import info.selfcare.northpointpeds.ContentHost.startHome
import info.selfcare.northpointpeds.ContentHost.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 7: a module's getting-started pages, with their don't-show-again preference. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp")
class ModuleOnboardingTest {

    @Test
    fun medicationsOnboardingPagesAndDontShowAgain() {
        val host = startHome()
        tap(host, "Medications")
        val pager = host.findViewById<ViewPager>(R.id.mod_onboarding_pager)
        // the pages are the onboarding fragment's own children
        assertFalse(host.supportFragmentManager.fragments.any { it is CCFragModularOnboardingPage })
        val onboarding = host.supportFragmentManager.fragments.filterIsInstance<CCFragModularOnboarding>().single()
        // This is a lambda so each call re-resolves the page after paging; first throws if no
        // attached page has that index.
        val current = {
            onboarding.childFragmentManager.fragments.filterIsInstance<CCFragModularOnboardingPage>()
                .first { it.arguments?.getInt(CCFragModularOnboardingPage.ARG_INDEX) == pager.currentItem }.requireView()
        }
        val text = { id: Int -> current().findViewById<TextView>(id).text.toString() }
        assertEquals("Medications", text(R.id.title))
        // The first page repeats the module's title and its grid icon glyph.
        assertEquals(host.getIcon(2000, "fa-th-list"), text(R.id.grid_item_icon_text))
        // Two taps on next move from the first page to the third, titled "Your pharmacy".
        repeat(2) { current().findViewById<View>(R.id.btn_next).performClick(); AppHost.idle() }
        assertEquals("Your pharmacy", text(R.id.title))

        current().findViewById<View>(R.id.btn_dont_show).performClick()
        val prefs = host.getSharedPreferences("HostActivity", Context.MODE_PRIVATE)
        // With a default of true, only a written false passes.
        assertFalse(prefs.getBoolean("ModMDontShow", true))
        current().findViewById<View>(R.id.btn_okay).performClick(); AppHost.idle()
        // Okay closes the onboarding, removing the pager from the view tree.
        assertNull(host.findViewById(R.id.mod_onboarding_pager))

        back(host)
        tap(host, "Medications")
        // On the second visit the stored preference keeps the pager from appearing.
        assertNull(host.findViewById(R.id.mod_onboarding_pager))
    }
}
