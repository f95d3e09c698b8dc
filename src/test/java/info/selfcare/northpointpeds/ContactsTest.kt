/*
 * Runs the contact screen reached from home. It covers the screen's fields and buttons, and a
 * template with more fields than the screen has slots. It covers choosing and removing a contact
 * as the user's own clinic, and adding a contact or a finder facility to the address book under
 * each permission outcome. Screens are reached by tapping shown text. Results are read from
 * started intents, shared preferences, toasts and a ContactsRecorder registered for the contacts
 * authority. Only the address-book test starts a server, and stopServer runs after every test.
 */
package info.selfcare.northpointpeds

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.velvetro.acframework.R as AR
import com.velvetro.ccframework.R as CCR
import info.selfcare.northpointpeds.ContentHost.assertShows
import info.selfcare.northpointpeds.ContentHost.back
import info.selfcare.northpointpeds.ContentHost.dialog
import info.selfcare.northpointpeds.ContentHost.nextIntent
import info.selfcare.northpointpeds.ContentHost.startHome
import info.selfcare.northpointpeds.ContentHost.tap
import info.selfcare.northpointpeds.ContentHost.title
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import server.StandInServer

/** Issue 8, jobs 1-3: the contact screen, "my" contact, and adding a contact or facility to the address book. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2400dp")
class ContactsTest {

    /**
     * Nullable because only one test starts a server, so stopServer must do nothing for the
     * others.
     */
    private var server: StandInServer? = null
    private val app get() = RuntimeEnvironment.getApplication()

    @After fun stopServer() { server?.stop() }

    /**
     * Position 1 of the locations list is the clinic these tests expect. The item view is clicked
     * directly rather than by its text.
     */
    private fun openMainStreetClinic(host: HostActivity) {
        tap(host, "Our Locations")
        host.findViewById<RecyclerView>(R.id.list).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        AppHost.idle()
    }

    @Test
    fun contactScreenShowsTheContactAndRunsItsButtonsAndFields() {
        val host = startHome()
        openMainStreetClinic(host)
        assertEquals("Contact", title(host))
        assertShows(host, "Main Street Clinic", "Northpoint Pediatrics", "General pediatrics, newborn care and vaccinations.",
            "Open Saturdays", "Address", "100 Main Street", "Hours", "Mon-Fri 8am-6pm, Sat 9am-1pm", "Get directions")
        // The circular thumbnail must hold a drawable, not merely be shown.
        val thumbnail = host.shown<ImageView>(CCR.id.img_thumbnail_circle)
        assertTrue(thumbnail.drawable != null)

        tap(host, "Call")
        assertEquals("tel:5550100", nextIntent(host)?.dataString)
        tap(host, "Get directions")
        nextIntent(host)!!.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            // Only the start of the geo URI is pinned: the coordinates with four decimals.
            assertTrue(it.dataString, it.dataString!!.startsWith("geo:40.7500,-73.9900"))
        }
        tap(host, "https://northpointpeds.example/main-street")
        assertEquals("https://northpointpeds.example/main-street", nextIntent(host)?.dataString)

        // The main-menu button returns to home, whose title is the app's name.
        host.tapShown(CCR.id.btn_main_menu)
        assertEquals("Northpoint Pediatrics", title(host))
    }

    @Test
    fun aTemplateWithMoreFieldsThanSlotsShowsTheFirstTwenty() {
        // Starts from the shipped template in the assets and appends Note 4 to Note 21. The
        // numbering is meant to make Note 20 the twentieth field and Note 21 the one past the
        // limit.
        val template = JSONObject(app.assets.open("cc/en-US/contactView/1.json").reader().readText())
        val fields = template.getJSONArray("fields")
        for (n in 4..21) fields.put(JSONObject("""{"title": "Note $n", "subtitle": "$n", "type": "nothing", "values": []}"""))
        // The sandbox file wins over the asset, so the app reads this longer template.
        ContentHost.putFile("cc/en-US/contactView/1.json", template.toString())
        val host = startHome()
        openMainStreetClinic(host)
        assertShows(host, "Address", "Note 20")
        // The field past the twentieth has no slot and is not shown.
        assertFalse(ContentHost.shows(host, "Note 21"))
    }

    @Test
    fun myClinicIsSelectedAndRemovedWhereHomeMenuAndTriageReadIt() {
        val host = startHome()
        // The selection lives in the HostActivity preferences under three keys, read here in order
        // as contact id, template id and label.
        val prefs = host.getSharedPreferences("HostActivity", Context.MODE_PRIVATE)
        val stored = { listOf("SelectedContact", "SelectedContactTemplate", "SelectedContactLabel").map { prefs.getString(it, null) } }
        // Lists by title the triage options that survive the host's filter for the current
        // encounter. The option to call the selected contact should appear only while a contact is
        // stored.
        val triage = {
            host.filterTriageOptions(host.apiContentProvider!!.getApiTriageOptions()!!.mapNotNull { it.element }, host.encounter).map { it.title }
        }
        // The star's glyph text, compared below with the nav bar's right button and with what home
        // shows.
        val star = host.getIcon(2001, "ion-md-star")
        assertFalse(triage().contains("Call your selected contact"))

        // The prompt is tapped on home, then again on the chosen clinic's screen, where it opens a
        // confirm dialog whose positive button stores the choice.
        tap(host, "Select as my Clinic")
        tap(host, "Main Street Clinic")
        tap(host, "Select as my Clinic")
        (dialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        AppHost.idle()
        // Confirming writes contact 11, template 1 and the label Clinic.
        assertEquals(listOf("11", "1", "Clinic"), stored())
        assertShows(host, "My Clinic")
        assertEquals(star, host.findViewById<TextView>(AR.id.right_nav).text.toString())
        back(host)
        // The star shows on the screen one step back, and home then shows the clinic's name.
        assertShows(host, star)
        back(host)
        assertShows(host, "Main Street Clinic")
        assertTrue(triage().contains("Call your selected contact"))

        // opened from home, it is removed with the nav bar's star
        tap(host, "Main Street Clinic")
        // Opened from home, the contact is removed through the nav bar's star after confirming.
        host.tapShown(AR.id.right_nav)
        (dialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        AppHost.idle()
        // Removal writes the literal EMPTY to all three keys rather than deleting them, so none
        // reads back null.
        assertEquals(listOf("EMPTY", "EMPTY", "EMPTY"), stored())
        // Home offers the prompt again, and the triage option is gone.
        assertShows(host, "Select as my Clinic")
        assertFalse(triage().contains("Call your selected contact"))
    }

    @Test
    fun contactAndFacilityAreAddedToTheAddressBookOnlyWithPermission() {
        // The finder facility later in this test is loaded from this server.
        server = CfHost.startServer()
        // Registered before the host starts, so every insert into the contacts authority lands in
        // its rows.
        val contacts = ContactsRecorder.register()
        val toast = { ShadowToast.getTextOfLatestToast() }
        val host = startHome()
        openMainStreetClinic(host)

        // refused at the rationale
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_CONTACTS)
        // With the rationale flag set, the tap first shows the app's own rationale dialog. Its
        // negative button declines, and the denied toast follows.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_CONTACTS, true)
        host.tapShown(CCR.id.btn_add_to_contacts)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        AppHost.idle()
        assertEquals(host.getString(CCR.string.permission_writecontacts_denied), toast())
        // refused in the system's dialog, with "don't ask again"
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_CONTACTS, false)
        // With no rationale due, the tap goes straight to the system request. A denial there gives
        // the never-ask toast instead.
        host.tapShown(CCR.id.btn_add_to_contacts)
        val asked = shadowOf(host).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_CONTACTS), asked.requestedPermissions.toList())
        // The system's answer is fed back by hand, using the request code the app asked with.
        host.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        AppHost.idle()
        assertEquals(host.getString(CCR.string.permission_writecontacts_neverask), toast())
        // Neither refusal wrote anything to the contacts provider.
        assertTrue(contacts.rows.isEmpty())
        // granted
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS)
        // With permission, the batch writes phone, email, postal address and name rows in that
        // order. data() leaves out the raw contact rows.
        host.tapShown(CCR.id.btn_add_to_contacts)
        assertEquals(listOf("phone_v2: 5550100", "email_v2: mainstreet@northpointpeds.example",
            "postal-address_v2: 100 Main Street\nNorthpoint, NY 10001", "name: Main Street Clinic"), contacts.data())
        assertEquals("Main Street Clinic was added to your contacts", toast())

        // a facility of the finder
        contacts.rows.clear()
        // The first contact's rows were cleared; now home, then the finder, for a facility.
        host.tapShown(CCR.id.btn_main_menu)
        tap(host, "Find a Doctor")
        tap(host, "Last location results")
        // tapRow waits for the row, since the finder's list fills from the server.
        CfHost.tapRow(host, "Main Street")
        CfHost.waitShown(host, "Northpoint Pediatrics Main Street")
        // The same denial on the facility screen gives the denied toast, not the never-ask one.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_CONTACTS)
        host.tapShown(CCR.id.btn_add_to_contacts)
        val again = shadowOf(host).lastRequestedPermission
        host.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        AppHost.idle()
        assertEquals(host.getString(CCR.string.permission_writecontacts_denied), toast())
        assertTrue(contacts.rows.isEmpty())
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS)
        host.tapShown(CCR.id.btn_add_to_contacts)
        // A facility writes both of its phone numbers, its address on one line and its title as
        // the name, with no email row.
        assertEquals(listOf("phone_v2: (312) 555-0120", "phone_v2: (312) 555-0122",
            "postal-address_v2: 120 Main Street, Northpoint, IL 60601", "name: Main Street"), contacts.data())
        assertEquals("Main Street was added to your contacts", toast())
    }
}
