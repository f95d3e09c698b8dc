/*
 * Robolectric tests drive the provider finder, facility finder, favourites and Express Care
 * screens through the real UI, with a local server from CfHost answering the searches. Each test
 * starts that server on the default data or on a copied and edited data folder, opens the home
 * screen, then taps by visible label or view id and waits for server-fed rows before asserting.
 * The server is held in a field so the @After hook stops it whether or not the test passed. Checks
 * read the shown texts, the values left in CFContactViewModel, saved preferences and the intents
 * the screens fire.
 */
package info.selfcare.northpointpeds

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velvetro.acframework.R as AR
import com.velvetro.ccframework.R as CCR
import com.velvetro.cfframework.util.CFPrefsHelper
import com.velvetro.cfframework.viewModel.CFContactViewModel
import info.selfcare.northpointpeds.CfHost.dialogView
import info.selfcare.northpointpeds.CfHost.tapRow
import info.selfcare.northpointpeds.AppHost.waitFor
import info.selfcare.northpointpeds.CfHost.waitShown
import info.selfcare.northpointpeds.ContentHost.assertShows
import info.selfcare.northpointpeds.ContentHost.back
import info.selfcare.northpointpeds.ContentHost.find
import info.selfcare.northpointpeds.ContentHost.nextIntent
import info.selfcare.northpointpeds.ContentHost.page
import info.selfcare.northpointpeds.ContentHost.shows
import info.selfcare.northpointpeds.ContentHost.startHome
import info.selfcare.northpointpeds.ContentHost.tap
import info.selfcare.northpointpeds.ContentHost.tapIn
import info.selfcare.northpointpeds.ContentHost.title
import java.io.File
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import server.StandInServer

/** Issue 8, jobs 4-11: the provider and facility finder and Express Care, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1200dp")
class FinderTest {

    /**
     * Gives each test a fresh directory for edited server data, removed after the test.
     */
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Null when a test fails before any server starts, which the safe call in stopServer allows
     * for.
     */
    private var server: StandInServer? = null

    @After fun stopServer() { server?.stop() }

    private fun start(data: java.io.File? = null): HostActivity {
        // The server is started before the home screen opens, so every search made from the UI has
        // a running server to reach.
        server = if (data == null) CfHost.startServer() else CfHost.startServer(data)
        return startHome()
    }

    private fun openProviderSearch(host: HostActivity) {
        // Both steps find their targets by shown text, so a changed menu label breaks every test
        // that uses this.
        tap(host, "Find a Doctor")
        tap(host, "Search for a provider")
    }

    /** Picks [row] in the lookup dialog the form row [group] opens, once the dialog's list has loaded. */
    private fun pick(host: HostActivity, group: Int, tag: String, row: String) {
        host.tapShown(group)
        val dialog = dialogView(host, tag)
        // The dialog's rows come from the server, so tapping before they load would find nothing;
        // waitFor polls until a matching view exists.
        waitFor("\"$row\" in $tag") { find(dialog, row).lastOrNull() }
        tapIn(dialog, row)
    }

    /**
     * The view model is scoped to the activity, so this returns the same instance the search form
     * fills and its LiveData shows what the search sent.
     */
    private fun contacts(host: HostActivity) = ViewModelProvider(host).get(CFContactViewModel::class.java)

    /**
     * The provider results, favourites and Express Care lists all use the rv id.
     */
    private fun list(host: HostActivity) = host.shown<RecyclerView>(CCR.id.rv)

    @Test
    fun providerSearchSendsItsFormAndOpensTheResults() {
        // The fix is set before start; the same 41.88 and -87.63 come back as the lat and lon
        // strings and give the "0.0 miles" distance below.
        CfHost.locateAt(41.88, -87.63)
        val host = start()
        openProviderSearch(host)
        assertEquals("Find a Doctor", title(host))
        host.shown<EditText>(CCR.id.form_name_edit).setText("ruiz")
        pick(host, CCR.id.specialty_group, "SpecialtyDialog", "Pediatrics")
        pick(host, CCR.id.insurance_group, "InsuranceDialog", "BlueRiver Health")
        pick(host, CCR.id.city_group, "CityDialog", "Northpoint")
        host.tapShown(CCR.id.location_group)
        tapIn(dialogView(host, "DistanceDialog"), "Use my location")
        assertShows(host, "Pediatrics", "BlueRiver Health", "Northpoint", "Use my location")

        host.tapShown(CCR.id.btn_search_go)
        assertEquals("Providers", title(host))
        waitShown(host, "Dr. Ruiz")
        assertShows(host, "1 of 1", "0.0 miles from current location")
        val sent = contacts(host)
        // Specialty and insurance are stored as codes, not labels: "Pediatrics" becomes "PED" and
        // "BlueRiver Health" becomes 1L, while the coordinates are kept as strings.
        assertEquals(listOf("ruiz", "PED", 1L, "Northpoint", "41.88", "-87.63"),
            listOf(sent.name.value, sent.specialty.value, sent.insurance.value, sent.city.value, sent.lat.value, sent.lon.value))
    }

    @Test
    fun aNameAndACityWithAnAmpersandAreSearchedAsTyped() {
        // Copies the default data into a fresh folder so the edits below never touch the shared
        // files.
        val data = tmp.newFolder().also { File("stubs/server-data").copyRecursively(it) }
        val group = File(data, "cf/northpoint")
        // The regex matches the closing bracket at the end of the file, so the ampersand-titled
        // provider is appended as the array's last element.
        File(group, "providers.json").let { it.writeText(it.readText().replace(Regex("]\\s*$"),
            """, {"id": 16, "title": "Ana & Ben Care Team", "short_title": "Ana & Ben", "specialties": ["PED"], "insurances": [1], "offices": [21]}]""")) }
        // Renames the city so a picked city name also holds an ampersand.
        File(group, "facilities.json").let { it.writeText(it.readText().replace("Lake Harbor", "Harbor & Lake")) }
        val host = start(data)
        openProviderSearch(host)
        host.shown<EditText>(CCR.id.form_name_edit).setText("Ana & Ben")
        host.tapShown(CCR.id.btn_search_go)
        waitShown(host, "Ana & Ben")
        // One result shows the name with its "&" matched the added provider.
        assertShows(host, "1 of 1")

        // Two backs leave the results and the search form for the finder menu.
        back(host); back(host)
        tap(host, "Search locations")
        pick(host, CCR.id.city_group, "CityDialog", "Harbor & Lake")
        host.tapShown(CCR.id.btn_search_go)
        waitShown(host, "Lakeside")
        assertShows(host, "1 of 1")
    }

    @Test
    fun providerResultsCountThenPageAtTheEndAndOpenTheTappedProvider() {
        // bigData gives a larger data set; the header below reads 25 of 35, so results arrive in
        // pages of 25.
        val host = start(CfHost.bigData(tmp.newFolder()))
        openProviderSearch(host)
        // the header reads "searching" before the answer arrives
        host.shown<View>(CCR.id.btn_search_go).performClick()
        // Runs the fragment change at once instead of idling the looper, which could let the
        // server's answer arrive before the header is checked.
        host.supportFragmentManager.executePendingTransactions()
        host.window.decorView.let {
            // Lays the window out at its current size so the new header has bounds and counts as
            // shown.
            it.measure(View.MeasureSpec.makeMeasureSpec(it.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(it.height, View.MeasureSpec.EXACTLY))
            it.layout(0, 0, it.width, it.height)
        }
        assertShows(host, host.getString(CCR.string.searching))
        waitShown(host, "25 of 35")

        val rv = list(host)
        // The first page must not fit on screen, so the second page loads only through scrolling,
        // not on start.
        assertTrue((rv.layoutManager as LinearLayoutManager).findLastCompletelyVisibleItemPosition() < 25)
        rv.scrollToPosition(25)
        // 36 is the count header plus all 35 rows; the facility lists show their header as the
        // first row too.
        waitFor("the second page") { rv.adapter!!.itemCount.takeIf { it == 36 } }
        // Scrolls back so the header and the Dr. Ruiz row are on screen again.
        rv.scrollToPosition(0)
        AppHost.idle()
        assertShows(host, "35 of 35")
        tapRow(host, "Dr. Ruiz")
        waitShown(host, "Ana Ruiz, MD")

        back(host); back(host)
        host.shown<EditText>(CCR.id.form_name_edit).setText("nobody")
        host.tapShown(CCR.id.btn_search_go)
        // A name that matches nothing shows the no_results text rather than an empty list.
        waitShown(host, host.getString(CCR.string.no_results))
    }

    @Test
    fun providerDetailsToggleTheFavouriteShowMoreInfoAndOpenTheirOffice() {
        // UserSteps opens its own host, so the server is started directly instead of through
        // start.
        server = CfHost.startServer()
        val user = UserSteps.start()
        val host = user.host
        openProviderSearch(host)
        host.tapShown(CCR.id.btn_search_go)
        tapRow(host, "Dr. Ruiz")
        waitShown(host, "Ana Ruiz, MD")
        assertEquals("Ana Ruiz, MD", title(host))
        assertShows(host, "Pediatrics", "Add to Favorites")
        // Polls until the provider picture has loaded as a bitmap.
        waitFor("the picture") { host.shown<ImageView>(CCR.id.img_main).drawable as? BitmapDrawable }
        // The favourite state is read from preferences for id 11L, the opened provider.
        val favourite = { CFPrefsHelper(host).isFavorited(11L) }
        // The nav-bar heart is an icon glyph held as text.
        val navIcon = { host.shown<android.widget.TextView>(AR.id.right_nav).text.toString() }

        host.tapShown(CCR.id.btn_favorites)
        assertTrue(favourite())
        assertShows(host, "Remove from Favorites")
        // The nav heart follows the favourite: the filled heart when saved, the outline when not.
        assertEquals(host.getIcon(2000, "fa-heart"), navIcon())
        host.tapShown(AR.id.right_nav)
        assertFalse(favourite())
        assertShows(host, "Add to Favorites")
        assertEquals(host.getIcon(2000, "fa-heart-o"), navIcon())
        // the app is left and reopened: the nav-bar heart is back and still toggles
        user.leaveAndReturn()
        // The same host is used after returning, so the nav heart must still be wired up.
        host.tapShown(AR.id.right_nav)
        assertTrue(favourite())
        assertEquals(host.getIcon(2000, "fa-heart"), navIcon())

        host.tapShown(CCR.id.btn_more_info)
        assertEquals("More Info", title(host))
        val more = page(host, AR.id.webview)
        // The apostrophe is escaped in the page's HTML, hence the &#39; in the check.
        assertTrue(more, more.contains("Residency") && more.contains("Lakeview Children&#39;s Hospital"))
        back(host)
        // The provider's office row opens that facility's details.
        tapRow(host, "Main Street")
        waitShown(host, "Northpoint Pediatrics Main Street")
    }

    @Test
    fun detailsStayOpenWhenThePictureHostIsUnreachable() {
        val data = tmp.newFolder().also { File("stubs/server-data").copyRecursively(it) }
        listOf("providers", "facilities").forEach { n -> File(data, "cf/northpoint/$n.json").let {
            // Replaces each "image" key with an "image_url" on a host the test expects to be
            // unreachable, in both providers and facilities.
            it.writeText(it.readText().replace("\"image\": \"", "\"image_url\": \"https://localhost:1/")) } }
        // an exception nothing catches on the main thread would end the app on a device
        var crash: Throwable? = null
        val main = Thread.currentThread()
        val handler = main.uncaughtExceptionHandler
        // Records any uncaught main-thread exception instead of letting it end the run; the
        // previous handler is restored in finally.
        main.setUncaughtExceptionHandler { _, e -> crash = e }
        try {
            val host = start(data)
            openProviderSearch(host)
            host.tapShown(CCR.id.btn_search_go)
            tapRow(host, "Dr. Ruiz")
            waitShown(host, "Ana Ruiz, MD")
            tapRow(host, "Main Street")
            waitShown(host, "Northpoint Pediatrics Main Street")
            // The sleep gives the picture loads time to fail, then idling runs the callbacks they
            // posted, where a crash would surface.
            Thread.sleep(500)
            AppHost.idle()
        } finally {
            main.uncaughtExceptionHandler = handler
        }
        // Rethrown only after the handler is restored, with the crash as cause.
        crash?.let { throw AssertionError("the app crashed", it) }
    }

    @Test
    fun favouritesListTheSavedProvidersAndOpenTheTappedOne() {
        // Writes the favourites into the preferences the app reads before it starts; commit writes
        // at once, so they are there at launch.
        ContentHost.app.getSharedPreferences("HostActivity", Context.MODE_PRIVATE).edit().putString("savedfavorites",
            """[{"id":"13","title":"Clara Jensen, MD","subtitle":"Allergy and Asthma"},{"id":"12","title":"Ben Okafor, MD","subtitle":""}]""").commit()
        val host = start()
        tap(host, "Find a Doctor")
        tap(host, "My favorites")
        assertEquals("Favorites", title(host))
        assertShows(host, "Clara Jensen, MD", "Allergy and Asthma", "Ben Okafor, MD")
        tapRow(host, "Clara Jensen, MD")
        waitShown(host, "Remove from Favorites")
        assertEquals("Clara Jensen, MD", title(host))
    }

    @Test
    fun favouritesShowEachSubtitleAsTheListScrolls() {
        // Builds 40 favourites in which only 21 to 40 have a subtitle, so recycled rows from the
        // first 20 must gain one and vice versa.
        val stubs = (1..40).joinToString(",") { """{"id":"$it","title":"Provider $it","subtitle":"${if (it > 20) "Pediatrics" else ""}"}""" }
        ContentHost.app.getSharedPreferences("HostActivity", Context.MODE_PRIVATE).edit().putString("savedfavorites", "[$stubs]").commit()
        val host = start()
        tap(host, "Find a Doctor")
        tap(host, "My favorites")
        val rv = list(host)
        // 20 scrolls of a fifth of the list height each move four screen heights, enough to reach
        // the end.
        repeat(20) { rv.scrollBy(0, rv.height / 5); AppHost.idle() }
        // Drops the chevron glyph each row shows so only titles and subtitles remain.
        val rows = CfHost.rowTexts(host, CCR.id.rv).filter { it != host.getIcon(2000, "fa-angle-right") }
        val titles = rows.filter { it.startsWith("Provider ") }
        assertTrue(rows.toString(), titles.contains("Provider 40"))
        // Expected rows are built from the seen titles: "Provider 21" gives "Provider 21",
        // "Pediatrics"; "Provider 5" gives only itself, so a missing or leftover subtitle fails.
        assertEquals(titles.flatMap { if (it.substringAfter(' ').toInt() > 20) listOf(it, "Pediatrics") else listOf(it) }, rows)
    }

    @Test
    fun facilitySearchOpensTheFacilitiesOfItsCityThenOfAZipEachOnce() {
        val host = start()
        tap(host, "Find a Doctor")
        tap(host, "Search locations")
        pick(host, CCR.id.city_group, "CityDialog", "Cedar Falls")
        assertShows(host, "Cedar Falls")
        host.tapShown(CCR.id.btn_search_go)
        assertEquals("Find a Location", title(host))
        waitShown(host, "2 of 2")
        val rows = { CfHost.rowTexts(host, CCR.id.rv).filter { it != host.getIcon(2000, "fa-angle-right") } }
        // An exact list checks each facility appears once, in this order, with address and phone.
        assertEquals(listOf("2 of 2", "Express Care Main Street", "9 Cedar Avenue, Cedar Falls, IL 60540", "(630) 555-0109",
            "Express Care Riverside", "300 River Road, Cedar Falls, IL 60541", "(630) 555-0142"), rows())

        back(host)
        host.tapShown(CCR.id.location_group)
        tapIn(dialogView(host, "DistanceDialog"), "Enter a ZIP code")
        val zip = dialogView(host, "ZipDialog")
        zip.findViewById<EditText>(CCR.id.zip_edit).setText("60614")
        tapIn(zip, "Done")
        assertShows(host, "60614")
        host.tapShown(CCR.id.btn_search_go)
        waitShown(host, "1 of 1")
        // Idles before the exact comparison so any late duplicate rows would be present.
        AppHost.idle()
        // The ZIP search yields only the facility at 60614.
        assertEquals(listOf("1 of 1", "Lakeside", "45 Shore Drive, Lake Harbor, IL 60614", "(312) 555-0145"), rows())
    }

    @Test
    fun facilityDetailsDialParkMapMailAndBrowse() {
        val host = start()
        tap(host, "Find a Doctor")
        tap(host, "Last location results")
        waitShown(host, "4 of 4")
        // "Last location results" lists results without a new search being submitted.
        assertShows(host, "Main Street", "120 Main Street, Northpoint, IL 60601", "(312) 555-0120", "Express Care Riverside")
        tapRow(host, "Main Street")
        waitShown(host, "Northpoint Pediatrics Main Street")
        assertShows(host, "Primary care office", "(312) 555-0121", "Garage", "Street parking", "120 Main Street\nNorthpoint, IL 60601")

        tap(host, "(312) 555-0120")
        // Each phone tap fires a tel: intent, read with nextIntent.
        assertEquals("tel:(312) 555-0120", nextIntent(host)?.dataString)
        tap(host, "(312) 555-0122")
        assertEquals("tel:(312) 555-0122", nextIntent(host)?.dataString)
        tap(host, "120 Main Street\nNorthpoint, IL 60601")
        nextIntent(host)!!.let {
            // The geo URI holds the coordinates to four decimals and the address as a
            // percent-encoded query, a space as %20 and a comma as %2C.
            assertEquals("geo:41.8800,-87.6300?q=120%20Main%20Street%2C%20Northpoint%2C%20IL%2060601", it.dataString)
            assertEquals("com.google.android.maps.MapsActivity", it.component?.className)
        }
        tap(host, "https://northpointpeds.example/main")
        assertEquals("https://northpointpeds.example/main", nextIntent(host)?.dataString)
        tap(host, "mainstreet@northpointpeds.example")
        // The mail intent may come wrapped in a chooser; the wrapped EXTRA_INTENT is used if
        // present, else the intent itself.
        val mail = nextIntent(host)!!.let { it.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: it }
        assertTrue(mail.dataString, mail.dataString!!.startsWith("mailto:mainstreet@northpointpeds.example"))
        // Garage opens a web page of parking info rather than an external intent.
        tap(host, "Garage")
        assertEquals("Parking Info", title(host))
        assertTrue(page(host, AR.id.webview).contains("Free parking in the garage behind the building"))
    }

    @Test
    fun lookupDialogsFillTheFormAndAZipMustHaveFiveDigits() {
        val host = start()
        openProviderSearch(host)
        // Reads the value a form row shows.
        val shownValue = { id: Int -> host.shown<android.widget.TextView>(id).text.toString() }
        pick(host, CCR.id.city_group, "CityDialog", "Cedar Falls")
        assertEquals("Cedar Falls", shownValue(CCR.id.form_city_value))
        host.tapShown(CCR.id.city_group)
        tapIn(dialogView(host, "CityDialog"), "Cancel")
        // Cancel in the city dialog clears the picked city instead of keeping it.
        assertEquals("", shownValue(CCR.id.form_city_value))

        host.tapShown(CCR.id.location_group)
        tapIn(dialogView(host, "DistanceDialog"), "Enter a ZIP code")
        val zip = dialogView(host, "ZipDialog")
        // Four digits are refused with an alert and nothing is stored.
        zip.findViewById<EditText>(CCR.id.zip_edit).setText("6060")
        tapIn(zip, "Done")
        val refused = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(refused.isShowing)
        assertEquals(host.getString(CCR.string.invalid_zip_message), org.robolectric.Shadows.shadowOf(refused).message)
        // The neutral button dismisses the alert; the ZIP stays empty.
        refused.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        assertEquals("", contacts(host).zip.value)
        zip.findViewById<EditText>(CCR.id.zip_edit).setText("60601")
        tapIn(zip, "Done")
        // Five digits are accepted, stored in the view model and shown in the form.
        assertEquals("60601", contacts(host).zip.value)
        assertEquals("60601", shownValue(CCR.id.form_location_value))

        host.tapShown(CCR.id.location_group)
        tapIn(dialogView(host, "DistanceDialog"), "Cancel")
        // Cancel in the distance dialog clears the stored ZIP and the shown value.
        assertEquals("", contacts(host).zip.value)
        assertEquals("", shownValue(CCR.id.form_location_value))
    }

    @Test
    fun expressCareShowsDistancesAndWaitTimesPagesAndSavesASpot() {
        CfHost.locateAt(41.77, -88.15)
        val host = start(CfHost.bigData(tmp.newFolder()))
        tap(host, "Express Care")
        // The expected distance uses the server's own miles function on the same coordinates,
        // formatted to two decimals in US locale so the decimal mark is a point.
        val riverside = String.format(Locale.US, "%.2f", StandInServer.miles(41.77, -88.15, 41.70, -88.30))
        // The fix sits at the nearest facility, so it shows 0.00 miles.
        waitShown(host, "Distance 0.00 miles; 20 min wait")
        assertShows(host, "Distance $riverside miles; 45 min wait")

        tap(host, "All wait times and Save my spot")
        assertEquals("Express Care", title(host))
        waitShown(host, "0.0 miles from current location; 20 min wait")
        val rv = list(host)
        // The first page holds 25 items and must not all fit, so the later page needs a scroll.
        waitFor("the first page") { rv.adapter!!.itemCount.takeIf { it == 25 } }
        assertTrue((rv.layoutManager as LinearLayoutManager).findLastCompletelyVisibleItemPosition() < 24)
        rv.scrollToPosition(24)
        // After scrolling to the end the list grows to 34 items.
        waitFor("the second page") { rv.adapter!!.itemCount.takeIf { it == 34 } }

        tap(host, "Save my spot")
        // Save my spot opens a web page by URL.
        assertEquals("http://www.pediatric-hospital.example/our-services/childrens-express-care", nextIntent(host)?.dataString)
        rv.scrollToPosition(0)
        AppHost.idle()
        tapRow(host, "Express Care Riverside")
        waitShown(host, "Northpoint Express Care Riverside")
        assertShows(host, "(630) 555-0142")
        // The facility details reached from Express Care do not offer Save my spot.
        assertFalse(shows(host, "Save my spot"))
    }

    @Test
    fun noLocationLeavesTheSearchWithoutOne() {
        // The cast gives the Application that shadowOf needs to change permissions.
        val app = ContentHost.app as android.app.Application
        val host = start()
        openProviderSearch(host)
        val useLocation = {
            host.tapShown(CCR.id.location_group)
            tapIn(dialogView(host, "DistanceDialog"), "Use my location")
        }
        // The stored lat and lon and the shown location value, all empty while no location is set.
        val location = { listOf(contacts(host).lat.value, contacts(host).lon.value, host.shown<android.widget.TextView>(CCR.id.form_location_value).text.toString()) }

        // permission refused: the refusal is told and no location is searched
        org.robolectric.Shadows.shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
        useLocation()
        val asked = org.robolectric.Shadows.shadowOf(host).lastRequestedPermission
        // Answers the recorded request as denied for each permission it asked for.
        host.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { android.content.pm.PackageManager.PERMISSION_DENIED })
        AppHost.idle()
        assertEquals(host.getString(CCR.string.permission_finelocation_denied), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("", "", ""), location())

        // permission granted but the device has no fix yet
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
        // Permission is granted but no fix was set with locateAt, so the app has no location to
        // use.
        useLocation()
        assertEquals("Cannot Determine Location", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("", "", ""), location())
    }
}
