/*
 * Tests the parent advice, first aid, medications and onboarding modules by opening each view by
 * name through ScUi, then checking list rows, HTML pages and stored preferences. Content is
 * changed by writing files into filesDir before ScUi.start: edited sc/en-US tables, or cc locale
 * files together with a custom app.json. The started host then reads these files in place of the
 * shipped assets. moduleOnboardingShowsUntilDontShowAgain is the only test that starts with
 * onboarding set to true.
 */
package info.selfcare.northpointpeds.sc

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import info.selfcare.northpointpeds.AppHost
import com.velvetro.ccframework.fragment.onboarding.CCFragModularOnboarding
import com.velvetro.ccframework.fragment.symptomchecker.CCFragDosageTableList
import com.velvetro.ccframework.fragment.symptomchecker.CCFragPAM
import com.velvetro.ccframework.fragment.symptomchecker.CCFragSymptomBrowser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Parent advice, first aid, dosage tables and the module onboarding overlays, one test per job. */
@RunWith(RobolectricTestRunner::class)
class SymptomModulesTest {

    @Test
    fun parentAdviceCategoriesAtoZSearchAndPage() {
        // a topic whose title is empty
        val sc = RuntimeEnvironment.getApplication().filesDir.resolve("sc/en-US").apply { mkdirs() }
        // A topic with an empty title is inserted at the head of titles, and the module still has
        // to load. texts() drops blank strings, so the empty title never appears among the rows.
        sc.resolve("parentadvicetable.json").writeText(RuntimeEnvironment.getApplication().assets.open("sc/en-US/parentadvicetable.json")
            .reader().readText().replace("\"titles\": [", "\"titles\": [{\"id\": \"705\", \"title\": \"\"}, "))
        val ui = ScUi.start()
        ui.open("CCParentAdvice")
        assertTrue(ui.texts().containsAll(listOf("Behavior", "Sleep", "Feeding")))
        ui.tap("Behavior")
        // rows() strips the › and ⚠ glyphs, leaving only the titles of the category's topics.
        assertEquals(listOf("Bedwetting", "Temper Tantrums"), ui.rows())
        ui.tap("Temper Tantrums")
        assertTrue(ui.page().contains("<h2>Temper Tantrums</h2>"))
        assertTrue(ui.page().contains("Stay calm, keep your child safe"))
        ui.back(); ui.back()

        ui.tapId("frequently")
        // In the A-Z list, letter headers are rows of their own, so B and S sit among the titles.
        assertEquals(listOf("B", "Bedtime Routines", "Bedwetting", "S", "Starting Solid Foods"), ui.rows().take(5))
        val list = ui.id("list") as RecyclerView
        ui.tapId("categories"); ui.tapId("frequently")
        assertEquals(1, list.itemDecorationCount)
        // a tap while the list is being rebuilt does nothing
        list.adapter!!.notifyDataSetChanged()
        // The click lands after notifyDataSetChanged and before layout, so no topic opens and
        // CCFragPAM stays on top.
        list.getChildAt(2).performClick()
        assertTrue(ui.top() is CCFragPAM)
        AppHost.idle()
        ui.id("edit").requestFocus()
        ui.typing("sleep")
        // No title contains "sleep", yet Bedtime Routines is found, so the search matches more
        // than title text.
        assertEquals(listOf("Bedtime Routines"), ui.rows())
        ui.typing("zebra")
        assertTrue(ui.texts().contains("No results found."))
    }

    @Test
    fun parentAdviceOpensInALocaleWhoseContentIsNotThereYet() {
        val files = RuntimeEnvironment.getApplication().filesDir
        files.resolve("cc/es-US/menu").mkdirs()
        files.resolve("cc/locales_shipped.json").writeText("""{"supported_locales": [{"ccapi_locale": "es-US"}]}""")
        files.resolve("cc/es-US/ver.json").writeText("""{"status": "70_RELEASED", "nav_menu": 1}""")
        files.resolve("cc/es-US/menu/1.json").writeText("""{"iid": 1, "title": "Pediatría Northpoint", "sections": []}""")
        // This app.json lists es-US as the only language, so the host starts in that locale.
        val ui = ScUi.start(appJson = """{"client_id": 1, "age_range": "p", "languages": [{"lang": "es-US"}]}""")
        ui.open("CCParentAdvice")
        assertTrue(ui.top() is CCFragPAM)
        assertEquals(emptyList<String>(), ui.rows())
    }

    @Test
    fun firstAidListsSearchAndPage() {
        val ui = ScUi.start()
        ui.open("CCFirstAid")
        // A Life-threatening section comes before All first aid topics, so Choking and Bleeding
        // each appear twice.
        assertEquals(listOf("Life-threatening", "Choking", "Bleeding", "All first aid topics", "Choking", "Bleeding"), ui.rows().take(6))
        // text() scrolls the RecyclerView until Burns is bound, and throws if it never shows.
        ui.text("Burns")
        ui.id("edit").requestFocus()
        // wasp is not in the title Bee Sting, yet it finds that topic as the only match.
        ui.typing("wasp")
        assertEquals(listOf("Bee Sting"), ui.rows())
        ui.tap("Bee Sting")
        assertTrue(ui.page().contains("<h2>Bee Sting</h2>"))
        assertTrue(ui.page().contains("src=\"File:///android_asset/sc/en-US/fa204.png\""))
        assertTrue(ui.page().contains("Scrape the stinger out"))
    }

    @Test
    fun dosageTablesForAChildAndAnAdult() {
        // a table that lists Ibuprofen (second in the list) before Acetaminophen (first)
        RuntimeEnvironment.getApplication().filesDir.resolve("sc/en-US").apply { mkdirs() }.resolve("dosagetablepeds.json")
            .writeText("""{"titles": [{"id": "302", "title": "Ibuprofen (Advil, Motrin)"}, {"id": "301", "title": "Acetaminophen (Tylenol)"},
                {"id": "303", "title": "Diphenhydramine (Benadryl)"}]}""")
        // age_range a in this app.json; the same medications screen still offers both the child
        // and the adult dosage buttons.
        val ui = ScUi.start(appJson = """{ "client_id": 1, "age_range": "a", "languages": [ { "lang": "en-US" } ] }""")
        ui.open("CCMedications")
        ui.tapId("dosage_child")
        assertTrue(ui.top() is CCFragDosageTableList)
        // The file lists ids 302, 301, 303, but the rows come out in the order 301, 302, 303.
        assertEquals(listOf("Acetaminophen (Tylenol)", "Ibuprofen (Advil, Motrin)", "Diphenhydramine (Benadryl)"),
            ui.rows())
        ui.tap("Ibuprofen (Advil, Motrin)")
        assertTrue(ui.page().contains("<td>12-17 lb</td><td>50 mg</td>"))
        ui.back(); ui.back()

        ui.tapId("dosage_adult")
        // The adult table has only two drugs, with no Diphenhydramine row.
        assertEquals(listOf("Acetaminophen (Tylenol)", "Ibuprofen (Advil, Motrin)"), ui.rows())
        ui.tap("Acetaminophen (Tylenol)")
        assertTrue(ui.page().contains("No more than 3,000 mg a day"))
    }

    @Test
    fun moduleOnboardingShowsUntilDontShowAgain() {
        val ui = ScUi.start(onboarding = true)
        val prefs = ui.host.getSharedPreferences("HostActivity", Context.MODE_PRIVATE)
        ui.open("CCSymptoms")
        // The overlay need not be the last fragment, so any fragment in the manager may match.
        assertTrue(ui.top() is CCFragModularOnboarding || ui.host.supportFragmentManager.fragments.any { it is CCFragModularOnboarding })
        val pager = ui.id("mod_onboarding_pager") as ViewPager
        assertTrue(ui.texts().contains("Check your child's symptoms"))
        ui.tap("Next")
        assertEquals(1, pager.currentItem)
        ui.tap("Don't show this again")
        // The read uses true as its default, so it passes only once a false value is stored under
        // this key.
        assertFalse(prefs.getBoolean("ModSCDontShow", true))
        ui.tap("Okay")
        assertFalse(ui.host.supportFragmentManager.fragments.any { it is CCFragModularOnboarding })

        ui.tapId("btn_check_symptoms")
        assertTrue(ui.host.supportFragmentManager.fragments.any { it is CCFragModularOnboarding })
        assertTrue(ui.texts().contains("Find the symptom"))
        ui.tap("Don't show this again"); ui.tap("Okay")
        assertFalse(prefs.getBoolean("ModSBDontShow", true))
        // Back from the browser takes its overlay with it, and rightNav on the start screen still
        // shows the module's first onboarding page.
        ui.back()
        assertFalse(ui.host.supportFragmentManager.fragments.any { it is CCFragModularOnboarding })
        ui.rightNav()
        assertTrue(ui.texts().contains("Check your child's symptoms"))
        ui.back()

        ui.open("CCParentAdvice")
        assertTrue(ui.texts().contains("Browse advice by category or A to Z, or search for a topic."))
        ui.tap("Don't show this again"); ui.tap("Okay")
        assertFalse(prefs.getBoolean("ModPDontShow", true))
        // After don't show again, reopening parent advice shows no overlay.
        ui.back(); ui.open("CCParentAdvice")
        assertFalse(ui.host.supportFragmentManager.fragments.any { it is CCFragModularOnboarding })
    }
}
