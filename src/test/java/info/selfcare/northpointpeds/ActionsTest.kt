/*
 * Drives the shipped contact screen and navigation through each action type and checks what each
 * one starts. Dial, mail, text and web actions become intents with the expected data, and map
 * actions become geo intents. Alerts open dialogs whose buttons act, and a do-nothing row leaves
 * the screen unchanged. showView, root and share actions change the fragments. Each started intent
 * is taken off the activity's queue with nextIntent, so every tap is checked before the next one.
 */
package info.selfcare.northpointpeds

import android.content.Intent
import com.velvetro.acframework.fragment.ACNotificationViewFragment
import com.velvetro.ccframework.fragment.CCFragSettings
import info.selfcare.northpointpeds.ContentHost.back
import info.selfcare.northpointpeds.ContentHost.dialog
import info.selfcare.northpointpeds.ContentHost.nextIntent
import info.selfcare.northpointpeds.ContentHost.assertShows
import info.selfcare.northpointpeds.ContentHost.shows
import info.selfcare.northpointpeds.ContentHost.startHome
import info.selfcare.northpointpeds.ContentHost.tap
import info.selfcare.northpointpeds.ContentHost.tapIn
import info.selfcare.northpointpeds.ContentHost.title
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 5: each action type starts the intent or screen it names. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2400dp")
class ActionsTest {

    @Test
    fun eachActionStartsWhatItNames() {
        val host = startHome()
        tap(host, "Contact Us")
        // Taps a row and takes the intent it started; the !! fails the test when nothing was
        // started.
        val started = { text: String -> tap(host, text); nextIntent(host)!! }
        // The mail action is wrapped, so its real intent is read from EXTRA_INTENT.
        val inner = { i: Intent -> i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!! }

        assertEquals("tel:5550100", started("Call the clinic").dataString)
        val mail = inner(started("Email the clinic"))
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertTrue(mail.dataString!!.startsWith("mailto:office@northpointpeds.example"))
        started("Text the nurse line").let {
            assertEquals("sms:5550101", it.dataString)
            assertEquals("Hello, I have a question.", it.getStringExtra("sms_body"))
        }
        assertEquals("https://northpointpeds.example", started("Our website").dataString)
        assertEquals("https://portal.northpointpeds.example", started("Patient portal app").dataString)
        started("Main Street Clinic on the map").let {
            // With no coordinates, the geo URI uses 0,0 with the address as the query, and the
            // intent is pinned to the maps app's package.
            assertEquals("geo:0,0?q=100 Main Street, Northpoint", it.data.toString())
            assertEquals("com.google.android.apps.maps", it.component?.packageName)
        }
        assertEquals("geo:0,0?q=urgent care", started("Urgent care nearby").data.toString())
        // When a location has coordinates, they replace 0,0, written with four decimal places.
        assertEquals("geo:40.7600,-73.9800?q=20 River Road, Northpoint", started("Riverside Clinic on the map").data.toString())

        // alerts: acShowAlert from the element, ccShowAlert from alert/1.json with a button that dials
        tap(host, "Flu shot reminder")
        // The alert dialog overlays the screen, so the contact screen stays beneath it.
        assertShows(host, "Contact Us")
        dialog()!!.let { d ->
            assertTrue(ContentHost.find(d.window!!.decorView, "Flu shots").isNotEmpty())
            tapIn(d.window!!.decorView, "OK")
        }
        tap(host, "After-hours advice")
        tapIn(dialog()!!.window!!.decorView, "Call the nurse line")
        assertEquals("tel:5550101", nextIntent(host)?.dataString)

        // nothing, and showView: push, present
        tap(host, "Closed on public holidays")
        // A row whose action is nothing must start no intent and leave the title as it was.
        assertNull(nextIntent(host))
        assertEquals("Contact Us", title(host))
        tap(host, "Office hours")
        assertEquals("Office hours", title(host))
        back(host)
        tap(host, "Messages")
        // A presented view is added under the tag PRESENT rather than pushed into the content
        // frame.
        assertTrue(host.supportFragmentManager.findFragmentByTag("PRESENT") is ACNotificationViewFragment)
        back(host)

        // root and shareApplication, from the navigation resource's cells
        host.gotoNavigationPos(2); AppHost.idle()
        // root replaces the content frame and leaves the back stack empty instead of pushing onto
        // it.
        assertEquals(0, host.supportFragmentManager.backStackEntryCount)
        assertTrue(host.supportFragmentManager.findFragmentById(R.id.content_frame) is CCFragSettings)
        host.gotoNavigationPos(3); AppHost.idle()
        // The share sheet is a dialog fragment found by its tag. Its text-message choice prefills
        // sms_body with the app's invitation.
        val sheet = host.supportFragmentManager.findFragmentByTag("shareApplication") as androidx.fragment.app.DialogFragment
        tapIn(sheet.dialog!!.window!!.decorView, "Text message")
        assertTrue(nextIntent(host)!!.getStringExtra("sms_body")!!.startsWith("Try the Northpoint Pediatrics app"))
    }
}
