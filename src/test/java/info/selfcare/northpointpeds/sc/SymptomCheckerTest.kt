/*
 * Drives the symptom checker end to end under Robolectric, using ScUi to tap views, press back and
 * feed URLs to the web view's client, then checking the top fragment, the shown texts, the loaded
 * HTML, started intents, toasts and host.encounter. Tests that need data seed it before
 * ScUi.start: health profiles are saved through SCEHealthProfileList, and edited copies of content
 * files are written into filesDir/sc/en-US. The assertions show that the host reads those copies
 * instead of the shipped assets. Each test starts its own host, so the encounter holds only what
 * that test's taps put there. The taps and back presses in each test follow the screen stack in
 * order.
 */
package info.selfcare.northpointpeds.sc

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.nav.ACTransactionConfig
import com.velvetro.ccframework.R
import com.velvetro.ccframework.fragment.CCFragProfileModal
import com.velvetro.ccframework.fragment.mustache.CCFragCareAdvice
import com.velvetro.ccframework.fragment.symptomchecker.CCFragProfileSelect
import com.velvetro.ccframework.fragment.symptomchecker.CCFragSymptomBrowser
import com.velvetro.ccframework.fragment.symptomchecker.CCFragSymptomStatusOverlay
import com.velvetro.ccframework.fragment.symptomchecker.CCFragSymptomSummary
import com.velvetro.ccframework.fragment.symptomchecker.CCFragWhatToDo
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEEncounter
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfile
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfileList
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEProvider
import com.velvetro.ccframework.util.SelectedContact
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import info.selfcare.northpointpeds.AppHost

/** The symptom checker from its start screen (view CCSymptoms) to the summary, one test per job. */
@RunWith(RobolectricTestRunner::class)
class SymptomCheckerTest {

    /** Saves health profiles the way the profile screens do. */
    private fun saveProfiles(vararg profiles: SCEHealthProfile) {
        // A fresh list holds only the given profiles; it has to be saved before ScUi.start so the
        // symptom start screen can list them.
        val list = SCEHealthProfileList()
        profiles.forEach { list.addHealthProfile(it) }
        list.save(RuntimeEnvironment.getApplication())
    }

    /**
     * Gender and birth date are fixed, and the first test's CHILD age-group check depends on that
     * date.
     */
    private fun profile(id: String, name: String, complete: Boolean = true, doctorPhone: String? = null) = SCEHealthProfile().apply {
        this.id = id; this.name = name; isComplete = complete; gender = SCEHealthProfile.GenderType.MALE
        year = 2019; month = 2; day = 10
        // A provider is added only when doctorPhone is given, and it is always a primary-care one,
        // so no profile built here has a dentist.
        doctorPhone?.let { addProvider(SCEProvider().apply { type = SCEProvider.ProviderType.PRIMARYCARE; this.name = "Dr Lee"; phone = it }) }
    }

    /** From the start screen through check-symptoms and the A-Z list to a care guide. */
    private fun ScUi.careGuide(title: String) { tapId("btn_check_symptoms"); tapId("frequently"); tap(title) }

    /**
     * An incomplete profile opens the profile modal, a complete one starts an encounter carrying
     * its name and id, and the no-profile path takes its gender from the toggle tapped before it.
     */
    @Test
    fun profileSelectStartsAnEncounterAndListsInstructions() {
        saveProfiles(profile("P1", "Sam"), profile("P2", "New", complete = false))
        val ui = ScUi.start()
        ui.open("CCSymptoms")

        // "New" was saved with complete = false, so its row opens CCFragProfileModal instead of
        // the browser.
        ui.tap("Check symptoms for New")
        assertTrue(ui.top() is CCFragProfileModal)
        ui.back()

        ui.tap("Check symptoms for Sam")
        assertTrue(ui.top() is CCFragSymptomBrowser)
        assertEquals("Sam", ui.host.encounter.name)
        assertEquals("P1", ui.host.encounter.healthProfileId)
        assertEquals(SCEEncounter.AgeGroup.CHILD, ui.host.encounter.getAgeGroup())
        ui.back()

        // Without a profile the encounter name stays null, and the gender comes only from the
        // toggle tapped first.
        ui.tapId("btn_female")
        ui.tapId("btn_check_symptoms")
        assertTrue(ui.top() is CCFragSymptomBrowser)
        assertNull(ui.host.encounter.name)
        assertEquals(SCEHealthProfile.GenderType.FEMALE, ui.host.encounter.getGender())
        ui.back()

        ui.tapId("btn_symptoms_instructions")
        assertTrue(ui.texts().contains("How to Use the Symptom Checker"))
        ui.tap("When to Call 911")
        // page() reads the HTML most recently loaded with a base URL, so it reflects whatever the
        // latest tap opened.
        assertTrue(ui.page().contains("<h2>When to Call 911</h2>"))
        assertTrue(ui.page().contains("Call 911 for trouble breathing"))
    }

    @Test
    fun symptomBrowserBodyMapListsAtoZAndSearch() {
        val ui = ScUi.start()
        ui.open("CCSymptoms")
        ui.tapId("btn_check_symptoms")
        assertTrue(ui.page().contains("href=\"bodyarea://chest\""))
        ui.link("bodyarea://chest")
        assertEquals("Chest", ui.text("Chest").text.toString())
        assertTrue(ui.texts().containsAll(listOf("Select your child's most concerning symptom", "Cough", "Skin", "Other symptoms")))
        // a tap while the list is being rebuilt, before it is laid out again, does nothing
        (ui.id("list") as RecyclerView).adapter!!.notifyDataSetChanged()
        ui.tap("Cough")
        // The area heading is still shown, which proves the Cough tap opened nothing.
        assertTrue(ui.texts().contains("Select your child's most concerning symptom"))
        ui.back()

        // After the toggle the body areas are tapped as text rows, not as links in the page.
        ui.tapId("ba_ui_toggle")
        ui.tap("Skin")
        assertTrue(ui.texts().contains("Rash"))
        ui.tap("Other symptoms")
        assertTrue(ui.texts().containsAll(listOf("Fever", "Swallowed Something Harmful", "Sick Child: When to Worry")))
        ui.back(); ui.back()

        ui.tapId("frequently")
        val list = ui.id("list") as RecyclerView
        // Switching to categories and back must not stack a second item decoration on the same
        // RecyclerView, so exactly one is expected.
        ui.tapId("categories"); ui.tapId("frequently")
        assertEquals(1, list.itemDecorationCount)
        val rows = ui.texts(list)
        // Letter headers are rows of their own between titles, which is why B and C sit among the
        // first four texts.
        assertEquals(listOf("B", "Belly Pain", "C", "Cough"), rows.take(4))
        // The letter is taken from the lst_alpha_lett index by its parent, because a header row in
        // the list can show the same single letter.
        ui.tap(ui.shown().filterIsInstance<TextView>().last { it.text == "T" && it.parent === ui.id("lst_alpha_lett") })
        // Jumping to T moves the first visible position past 0, so the B rows scroll out of view.
        assertTrue((list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() > 0)
        assertFalse(ui.texts(list).contains("Belly Pain"))

        // Focusing the search box is enough to show the keyword hint; nothing has been typed yet.
        ui.id("edit").requestFocus(); AppHost.idle()
        assertTrue(ui.texts().contains("Use keywords to describe your child's symptoms, for example \"fever\" or \"rash\"."))
        ui.typing("tooth")
        assertTrue(ui.texts().contains("Toothache"))
        ui.typing("zebra")
        assertTrue(ui.texts().contains("No results found."))
        // Cancel clears the search, and the no-results message goes with it.
        ui.tap("Cancel")
        assertFalse(ui.texts().contains("No results found."))
    }

    @Test
    fun isThisYourProblemLeadsToEachAnswer() {
        val ui = ScUi.start()
        ui.open("CCSymptoms")
        ui.careGuide("Rash")
        assertTrue(ui.texts().containsAll(listOf("Is this your child's problem?", "A rash is an area of red spots, bumps or patches on the skin.")))
        // single() asserts that exactly one shown ImageView has the id image; tapping it opens an
        // HTML page with the Hives heading and an asset image path.
        val image = ui.shown().filterIsInstance<ImageView>().single { it.id == ui.host.resources.getIdentifier("image", "id", ui.host.packageName) }
        assertNotNull(image.drawable)
        ui.tap(image)
        assertTrue(ui.page().contains("<h2>Hives</h2>"))
        assertTrue(ui.page().contains("src=\"File:///android_asset/sc/en-US/img402.png\""))
        ui.back()

        // btn_causes and btn_skip each open a page from the question screen; skip goes straight to
        // CCFragCareAdvice.
        ui.tapId("btn_causes")
        assertTrue(ui.page().contains("Rashes are often caused by viruses"))
        ui.back()
        ui.tapId("btn_skip")
        assertTrue(ui.top() is CCFragCareAdvice)
        assertTrue(ui.page().contains("<h2>Care advice for Rash</h2>"))
        ui.back()

        // btn_no offers related care guides. Answering yes on Fever records it as the last topic
        // viewed and moves on to CCFragWhatToDo.
        ui.tapId("btn_no")
        ui.tap("Fever")
        assertTrue(ui.texts().contains("Fever is the body's normal response to an infection."))
        ui.tapId("btn_yes")
        assertTrue(ui.top() is CCFragWhatToDo)
        assertEquals("Fever", ui.host.encounter.getLastSCETopicViewed()?.title)

        ui.back(); ui.back(); ui.back(); ui.back()
        ui.tapId("frequently"); ui.tap("Headache")
        ui.tapId("btn_no")
        // Headache has no related guides, so btn_no shows a toast and no list opens.
        assertEquals("No related care guides found.", ui.toast())
    }

    @Test
    fun whatToDoListsEachQuestionAndPicksOne() {
        val ui = ScUi.start()
        ui.open("CCSymptoms")
        ui.careGuide("Cough")
        ui.tapId("btn_yes")
        val rows = listOf("Choked on food or a toy and can't breathe or talk", "Cough lasts more than 3 weeks", "Fast breathing when calm", "Mild cough with a cold")
        // Rows are matched by the text id in display order. Each row's color_indicator background
        // is a ColorDrawable, and the expected colours go from danger through warning to success.
        assertEquals(rows, ui.shown().filter { it.id == ui.host.resources.getIdentifier("text", "id", ui.host.packageName) }.map { (it as TextView).text.toString() })
        val colours = ui.shown().filter { it.id == ui.host.resources.getIdentifier("color_indicator", "id", ui.host.packageName) }.map { (it.background as ColorDrawable).color }
        val c = { id: Int -> ContextCompat.getColor(ui.host, id) }
        assertEquals(listOf(c(R.color.danger), c(R.color.warning), c(R.color.warning), c(R.color.success)), colours)

        // a tap while the list is being rebuilt does nothing
        val symptoms = ui.id("list_symptoms") as RecyclerView
        symptoms.adapter!!.notifyDataSetChanged()
        // The click lands right after notifyDataSetChanged, before layout, so CCFragWhatToDo stays
        // on top; after idle, tapping the same row opens the summary.
        symptoms.getChildAt(2).performClick()
        assertTrue(ui.top() is CCFragWhatToDo)
        AppHost.idle()
        ui.tap("Fast breathing when calm")
        assertTrue(ui.top() is CCFragSymptomSummary)
        // Only the tap after idle reached the encounter, so index 0 holds the row that was picked.
        val picked = ui.host.encounter.summary.symptomsSelected[0]
        assertEquals("2-3", picked.id)
        assertEquals(65, picked.level)
    }

    @Test
    fun summaryShowsTheRecommendationAndItsTriageOptions() {
        // Sam gets a primary-care phone, so the summary offers Call Sam's doctor and dials that
        // number.
        saveProfiles(profile("P1", "Sam", doctorPhone = "5550001"))
        val sc = RuntimeEnvironment.getApplication().filesDir.resolve("sc/en-US").apply { mkdirs() }
        val assets = RuntimeEnvironment.getApplication().assets
        // The copy adds a care-advice item naming paracetamol and a closing sentence with a bare
        // <. The share mail checks later test that this text comes through.
        sc.resolve("topic2.json").writeText(assets.open("sc/en-US/topic2.json").reader().readText()
            .replace("honey.</li></ul>", "honey.</li><li>For pain give paracetamol.</li></ul>Call if your baby is < 3 months old."))
        sc.resolve("dosagetablepeds.json").writeText(assets.open("sc/en-US/dosagetablepeds.json").reader().readText()
            .replace("]", ", {\"id\": \"304\", \"title\": \"paracetamol\"}]"))
        val ui = ScUi.start()
        // The selected contact is stored before the summary opens; Call your selected contact then
        // opens a view whose resource is the contact's first field.
        ui.host.ccPrefsHelper?.setSelectedContact(SelectedContact("12", "34", "Northpoint Clinic"))
        ui.open("CCSymptoms")
        ui.tap("Check symptoms for Sam")
        ui.tapId("frequently"); ui.tap("Cough"); ui.tapId("btn_yes"); ui.tap("Cough lasts more than 3 weeks")

        // This symptom gives a warning recommendation: the icon takes R.color.warning and Call 911
        // is not offered.
        assertEquals("Call your doctor within 24 hours", (ui.id("recommendation_text") as TextView).text.toString())
        assertEquals(ContextCompat.getColor(ui.host, R.color.warning), (ui.id("symptom_selected_icon") as TextView).currentTextColor)
        val texts = ui.texts()
        assertTrue(texts.containsAll(listOf("Call Sam's doctor", "Call your selected contact", "See care advice")))
        assertFalse(texts.contains("Call 911"))
        ui.tap("Call Sam's doctor")
        // started() takes the next started activity from Robolectric's queue, so each call sees
        // the intent from the latest tap.
        assertEquals("tel:5550001", ui.started()?.data.toString())
        ui.tap("Call your selected contact")
        assertEquals("12", ui.top().let { (it as com.velvetro.acframework.fragment.ACBaseFragment).showViewAction?.resource })
        ui.back()
        ui.tap("See care advice")
        assertTrue(ui.page().contains("Care advice for Cough"))
        assertTrue(ui.page().contains("For pain give <a href=\"dosage://paracetamol\">paracetamol</a>."))
        ui.back()

        // Share starts a chooser whose EXTRA_INTENT is a mailto intent. The subject is
        // percent-encoded, and decoding the whole URI shows the advice sentence with its < intact.
        ui.tapId("btn_share")
        val email = ui.started()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(email.data.toString().startsWith("mailto:"))
        assertTrue(email.data.toString().contains("Northpoint%20Pediatrics%20Re%3A%20Cough"))
        assertTrue(Uri.decode(email.data.toString()).contains("Call if your baby is < 3 months old."))

        // An urgent symptom with a first-aid page, then a dentist level for a profile that has no dentist.
        ui.back(); ui.tap("Choked on food or a toy and can't breathe or talk")
        // The choking row is danger-coloured, and unlike the warning row it offers Call 911 and a
        // first-aid page.
        assertEquals(ContextCompat.getColor(ui.host, R.color.danger), (ui.id("symptom_selected_icon") as TextView).currentTextColor)
        ui.tap("Call 911")
        assertEquals("tel:911", ui.started()?.data.toString())
        ui.tap("Show first aid")
        assertTrue(ui.page().contains("<h2>Choking</h2>"))
        ui.back(); ui.back(); ui.back(); ui.back()
        // Sam's profile has only a primary-care provider, so Call Sam's dentist shows a toast that
        // names the profile.
        ui.tapId("frequently"); ui.tap("Toothache"); ui.tapId("btn_yes"); ui.tap("Swelling of the face or jaw")
        ui.tap("Call Sam's dentist")
        assertEquals("No dentist is stored in Sam's health profile.", ui.toast())
    }

    @Test
    fun summaryAndStatusWithNoSymptomSelected() {
        val ui = ScUi.start()
        // Pushing with showFragment skips the start screen and the browser, so host.encounter has
        // nothing selected.
        ui.host.showFragment(CCFragSymptomSummary(), ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
        AppHost.idle()
        assertEquals("", (ui.id("symptom_selected_text") as TextView).text.toString())
        ui.rightNav()
        assertTrue(ui.texts().contains("Step 3 of 3"))
    }

    @Test
    fun careAdviceLinksDosagesAndSpecialTopicsShow() {
        val ui = ScUi.start()
        ui.open("CCSymptoms")
        ui.careGuide("Fever")
        ui.tapId("btn_skip")
        assertTrue(ui.page().contains("<a href=\"dosage://Ibuprofen\">Ibuprofen</a>"))
        ui.link("dosage://Ibuprofen")
        assertTrue(ui.page().contains("<h2>Ibuprofen (Advil, Motrin)</h2>"))
        assertTrue(ui.page().contains("Not for babies under 6 months"))
        ui.back()
        ui.link("contentlink://share")
        assertTrue(ui.started()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.data.toString().contains("Fever"))
        ui.back(); ui.back()

        ui.tapId("frequently"); ui.tap("Sick Child: When to Worry")
        assertTrue(ui.page().contains("Call 911 if your child is hard to wake up"))
        // The special topic opened from the A-Z list is recorded first in topicsViewed with the
        // type specialtopic.
        assertEquals("specialtopic", ui.host.encounter.summary.topicsViewed[0].type)
    }

    @Test
    fun statusOverlayFollowsTheStepsAndSelectsAnotherProfile() {
        saveProfiles(profile("P1", "Sam"))
        val ui = ScUi.start()
        ui.open("CCSymptoms")
        ui.tap("Check symptoms for Sam")
        ui.rightNav()
        assertTrue(ui.top() is CCFragSymptomStatusOverlay)
        assertTrue(ui.texts().containsAll(listOf("Sam", "Male", "Step 1 of 3")))
        ui.tapId("btn_dismiss")
        assertFalse(ui.top() is CCFragSymptomStatusOverlay)

        ui.tapId("frequently"); ui.tap("Headache"); ui.tapId("btn_yes")
        ui.rightNav()
        assertTrue(ui.texts().contains("Step 2 of 3"))
        // The overlay on step 2 is closed through the id dismiss, not btn_dismiss.
        ui.tapId("dismiss")
        ui.tap("Mild headache")
        ui.rightNav()
        assertTrue(ui.texts().containsAll(listOf("Step 3 of 3", "Care for this at home")))
        // btn_select_another_profile goes back to CCFragProfileSelect, which lists the saved
        // profiles again.
        ui.tapId("btn_select_another_profile")
        assertTrue(ui.top() is CCFragProfileSelect)
        assertTrue(ui.texts().contains("Check symptoms for Sam"))
    }
}
