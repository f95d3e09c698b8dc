/*
 * Runs the app against StandInServer, which is fed from a data folder, and checks each job that
 * fetches from it. The jobs are content updates and their restart, a failed download, an update
 * that needs a newer app, symptom checker content and its signature, and the provider, facility
 * and city searches. Each test starts the server itself, sometimes on an edited copy of the data
 * in a TemporaryFolder, then starts the host. It waits through AppHost.waitFor for the effect on
 * filesDir, dialogs or view models. The server logs requests as status, method and path, and
 * several tests search that log.
 */
package info.selfcare.northpointpeds

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.velvetro.ccframework.R as CCR
import com.velvetro.cfframework.viewModel.CFCityViewModel
import com.velvetro.cfframework.viewModel.CFContactViewModel
import com.velvetro.cfframework.viewModel.CFFacilityViewModel
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import server.StandInServer

/** The jobs that talk to a server, against the stand-in server (stubs/server) on port 8443. */
@RunWith(RobolectricTestRunner::class)
class ServerJobsTest {

    /**
     * Gives each test its own folder for edited copies of the server data; JUnit deletes it after
     * the test.
     */
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Null until startServer runs; stopServer skips the call while it is null.
     */
    private var server: StandInServer? = null
    /**
     * Read through a getter on each use, since Robolectric sets up a new application for every
     * test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val files get() = app.filesDir

    /**
     * Marks the disclaimer, first launch and med import as done, so startup goes straight to the
     * server jobs.
     */
    @Before fun homeAlreadyReached() {
        // Sends Robolectric's log output to standard out so the app's logs show in the test run.
        org.robolectric.shadows.ShadowLog.stream = System.out
        app.getSharedPreferences("HostActivity", Context.MODE_PRIVATE).edit()
            .putBoolean("Disclaimer", true).putBoolean("FirstLaunch", false).putBoolean("hasRunMedImport", true).commit()
    }

    @After fun stopServer() { server?.stop() }

    /**
     * The default data folder is resolved against the working directory the tests run in.
     */
    private fun startServer(data: File = File("stubs/server-data")) { server = StandInServer(data).start() }


    /**
     * Renders the dialog's whole view tree as text so assertions can search it for titles.
     */
    private fun dialogText(d: Dialog) = AppHost.dump(d.window!!.decorView)

    /**
     * Finds the resumed host through the lifecycle monitor, because a restart creates a
     * HostActivity that no controller of the test holds.
     */
    private fun resumedHost() = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)
        .filterIsInstance<HostActivity>().firstOrNull()

    @Test
    fun contentUpdateAtStartThenRestartShowsTheNewContent() {
        startServer()
        val host = AppHost.startHost().get()
        // The content update runs at start; the test waits until the latest dialog is a
        // MaterialDialog, the restart prompt.
        val dialog = AppHost.waitFor("the restart dialog") { ShadowDialog.getLatestDialog() as? MaterialDialog }
        assertTrue(dialogText(dialog).contains(host.getString(CCR.string.alert_update_happened_title)))
        // By then content version 2 is installed: its ver.json, its image and the pub_ver in
        // app.json.
        assertEquals(2, JSONObject(File(files, "cc/en-US/ver.json").readText()).getInt("id"))
        assertTrue(File(files, "cc/en-US/img/204.png").isFile)
        assertEquals(2, JSONObject(File(files, "cc/app.json").readText()).getJSONArray("languages").getJSONObject(0).getInt("pub_ver"))

        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        // Accepting restarts the app; waiting for a resumed host that is not the old one proves a
        // new activity came up.
        val restarted = AppHost.waitFor("the restarted host") { resumedHost()?.takeIf { it !== host } }
        val shown = AppHost.waitFor("the what's new page") { AppHost.dump(restarted.window.decorView).takeIf { it.contains("What's new") } }
        assertTrue(shown, shown.contains("Find a doctor now searches by insurance"))
    }

    @Test
    fun contentUpdateWhoseDownloadFailsKeepsTheInstalledAppDefinition() {
        startServer()
        AppHost.startHost()
        // the server answers the app definition, then goes away before the content is asked for
        val deadline = System.currentTimeMillis() + 30_000
        // Loops until the server has answered the app definition and the main looper has work
        // queued; the 30 second deadline turns a hang into a failure.
        while (server!!.requests.none { it.startsWith("200 GET /api/ccapi/app/") } || shadowOf(Looper.getMainLooper()).isIdle) {
            assertTrue("no app definition", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
        // A short pause lets the app move on from the definition toward the content request before
        // the server goes away.
        Thread.sleep(200)
        server!!.stop()
        val pubVer = { JSONObject(File(files, "cc/app.json").readText()).getJSONArray("languages").getJSONObject(0).getInt("pub_ver") }
        // app.json is written back with the old pub_ver 1 and no new ver.json appears, so the
        // failed download leaves the installed definition in place.
        AppHost.waitFor("app.json written back") { File(files, "cc/app.json").takeIf { it.isFile && pubVer() == 1 } }
        assertFalse(File(files, "cc/en-US/ver.json").exists())
    }

    @Test
    fun newerContentNeedingANewerAppOffersTheStoreAndTheAppStartsWithTheServerDown() {
        // a copy of the server data whose new content version needs app 9.0.0, which the store has
        val data = tmp.newFolder("data")
        File("stubs/server-data").copyRecursively(data)
        // Raises major to 9 in both the new version's requirement and the live app version, so
        // content version 2 needs app 9 and the store offers it.
        for (f in listOf("ccapi/versions/2/version.json" to "app_ver_and_def", "ccapi/apps/1.json" to "live_app_ver_and_def")) {
            val file = File(data, f.first)
            file.writeText(JSONObject(file.readText()).apply { getJSONObject(f.second).put("major", 9) }.toString())
        }
        startServer(data)
        val controller = AppHost.startHost()
        val host = controller.get()
        val dialog = AppHost.waitFor("the update-needed dialog") { ShadowDialog.getLatestDialog() as? MaterialDialog }
        assertTrue(dialogText(dialog).contains(host.getString(CCR.string.alert_update_needed_title)))
        // Here the negative button leads to the store: it starts a view intent for the app's store
        // page.
        dialog.getActionButton(WhichButton.NEGATIVE).performClick()
        val store = shadowOf(host).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=info.selfcare.northpointpeds", store.dataString)
        assertFalse(File(files, "cc/en-US/ver.json").exists())
        // Tears the first host down fully so the next start is a fresh launch.
        controller.pause().stop().destroy()

        // server down: the update fails quietly and the shipped content is shown
        server!!.stop()
        // With app.json deleted and the server stopped, the second start has only the shipped
        // content.
        File(files, "cc/app.json").delete()
        val offline = AppHost.startHost().get()
        // Waits until the authentication client records an error, the sign that the update attempt
        // failed.
        AppHost.waitFor("the failed authentication") { offline.acAuthClient?.lastErr }
        // No new dialog appeared: the latest dialog is still the one from the first run, so the
        // failure stays quiet.
        assertTrue(ShadowDialog.getLatestDialog() === dialog)
        assertFalse(File(files, "cc/app.json").exists())
        // The first tile title of the shipped menu must appear on screen.
        val firstTile = offline.navMenu!!.sections!![0].elements!![0].title!!
        assertTrue(AppHost.dump(offline.window.decorView).contains(firstTile))
    }

    @Test
    fun symptomCheckerContentDownloadsWithTheRightSignature() {
        // a copy of the server data whose release also has a file in a folder
        val data = tmp.newFolder("data")
        File("stubs/server-data").copyRecursively(data)
        // Adds a file inside a subfolder of the release, so the download must keep nested paths,
        // checked below as img/chest.json.
        File(data, "sc/en-US/northpointpeds/2/files/img/chest.json").apply { parentFile.mkdirs() }.writeText("{}")
        startServer(data)
        val host = AppHost.startHost().get()
        // Reads the first locale's timestamp; the saved copy counts as new only once its timestamp
        // is greater than the shipped one.
        val stamp = { f: JSONObject -> f.getJSONArray("supported_locales").getJSONObject(0).getLong("timestamp") }
        val shipped = stamp(JSONObject(app.assets.open("cc/locales_shipped.json").reader().readText()))
        val saved = AppHost.waitFor("the saved locale") {
            File(files, "cc/locales_shipped.json").takeIf { it.isFile }?.readText()?.takeIf { stamp(JSONObject(it)) > shipped }
        }
        assertTrue(saved, File(files, "sc/en-US/specialtopic317s.json").isFile)
        assertTrue(File(files, "sc/en-US/img/chest.json").isFile)
        // The downloaded special topic is served through the host's content provider.
        assertEquals("Before you start", host.scContentProvider?.getSpecialTopic("317s")?.title)
    }

    @Test
    fun symptomCheckerContentIsRefusedWithAWrongSignature() {
        startServer()
        val shipped = JSONObject(app.assets.open("cc/locales_shipped.json").reader().readText())
        // Puts a wrong mac_key on the first locale; the copy in filesDir wins over the asset, so
        // the app uses this key.
        shipped.getJSONArray("supported_locales").getJSONObject(0).put("mac_key", "not-the-key")
        File(files, "cc").mkdirs()
        File(files, "cc/locales_shipped.json").writeText(shipped.toString())
        AppHost.startHost()
        // The server answers 403 to the request made with the wrong key, and no content file is
        // written.
        AppHost.waitFor("the refused request") { server!!.requests.firstOrNull { it.startsWith("403 GET /sc/datarepo/2.0/") } }
        assertFalse(File(files, "sc/en-US/specialtopic317s.json").exists())
    }

    @Test
    fun providerFinderGetsTheTokenAndItsAnswers() {
        startServer()
        val host = AppHost.startHost().get()
        // View models are scoped to the host, so the test gets the same instances the app's
        // screens use.
        val contacts = ViewModelProvider(host).get(CFContactViewModel::class.java)
        contacts.specialty.value = "PED"
        contacts.insurance.value = 3L
        // Setting specialty and insurance starts the provider search; the list arrives later, so
        // the test waits for it.
        val list = AppHost.waitFor("the providers") { contacts.list.value }
        assertEquals(listOf("Ana Ruiz, MD", "Eva Lindqvist, PNP"), list.map { it.title })
        val token = AppHost.waitFor("the token") { contacts.authorizationToken.value }
        // The server log must hold a successful contacts request, and a token starting with ERR
        // would mark a failed fetch.
        assertTrue(token, server!!.requests.contains("200 GET /cf/contacts"))
        assertFalse(token.startsWith("ERR"))
    }

    @Test
    fun providerAndFacilitySearchFiltersSortsAndPages() {
        startServer()
        val host = AppHost.startHost().get()
        val facilities = ViewModelProvider(host).get(CFFacilityViewModel::class.java)
        facilities.lat.value = "41.92"
        facilities.lon.value = "-87.65"
        val near = AppHost.waitFor("the facilities") { facilities.list.value }
        // Facilities come back ordered by distance from the given point, the nearest at distance
        // 0.0, all on one page.
        assertEquals(listOf(22L, 21L, 23L, 24L), near.map { it.id })
        assertEquals("0.0", near[0].distance_fixed)
        assertEquals(1, facilities.page.value)
        assertEquals(1, facilities.pages)

        val contacts = ViewModelProvider(host).get(CFContactViewModel::class.java)
        contacts.name.value = "okafor"
        contacts.city.value = "Lake Harbor"
        val found = AppHost.waitFor("the providers") { contacts.list.value }
        // Name and city filter together; the lowercase name still finds provider 12 alone.
        assertEquals(listOf(12L), found.map { it.id })
        assertEquals(listOf("Main Street", "Lakeside"), found[0].office_defs?.map { it.short_title })

        contacts.getIndividual(11)
        // The wait filters on id, so an earlier selection cannot satisfy it.
        val one = AppHost.waitFor("provider 11") { contacts.selected.value?.takeIf { it.id == 11L } }
        assertEquals("Residency", one.info?.first()?.type)
        AppHost.waitFor("its image") { contacts.image.value }

        val cities = ViewModelProvider(host).get(CFCityViewModel::class.java)
        // The city list is expected in alphabetical order.
        assertEquals(listOf("Cedar Falls", "Lake Harbor", "Northpoint"), AppHost.waitFor("the cities") { cities.list.value }.map { it.name })
    }
}
