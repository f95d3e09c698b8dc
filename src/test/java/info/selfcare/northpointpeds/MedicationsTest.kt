/*
 * Drives the medications module under Robolectric. UserSteps seeds JSON files, opens the module
 * and taps views, and each check reads either the screen or the JSON the module writes under
 * userdata. Files are put before UserSteps.start, so the module finds them when it opens. The
 * first test covers the onboarding, the profile modal and the three sub-screens. The second edits
 * one profile's allergies and medication list, and the third stores, calls, clears and re-creates
 * a pharmacy contact. Tests that skip the onboarding start with ModMDontShow set to false, the
 * value the don't-show button writes.
 */
package info.selfcare.northpointpeds

import android.Manifest
import android.content.Context
import android.content.Intent
import android.widget.TextView
import com.velvetro.ccframework.R
import com.velvetro.ccframework.fragment.CCFragProfileModal
import com.velvetro.ccframework.fragment.onboarding.CCFragModularOnboarding
import info.selfcare.northpointpeds.HealthProfilesTest.Companion.SAM
import info.selfcare.northpointpeds.UserSteps.Companion.putFile
import info.selfcare.northpointpeds.UserSteps.Companion.readJson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MedicationsTest {

    /**
     * Reads the centre nav-bar text, which each navigation step below uses to tell which screen is
     * on top.
     */
    private fun UserSteps.navTitle() = host.findViewById<TextView>(R.id.center_nav).text.toString()

    /**
     * Only the host's top-level fragment manager is searched, so fragments nested as children of
     * another fragment are not found.
     */
    private fun UserSteps.has(type: Class<*>) = host.supportFragmentManager.fragments.any { type.isInstance(it) }

    @Test
    fun medicationsHomeWithItsOnboardingProfilesDosageTablesAndPharmacy() {
        putFile("userdata/profiles.json", SAM)
        putFile("cc/app.json", """{"name":"Northpoint","age_range":"a","languages":[{"lang":"en-US","active":true}]}""") // all ages
        // The onboarding page is read from the folder of the language that app.json marks active.
        putFile("config/onboarding/en-US/medsModuleOnboarding.json",
            """{"pages":[{"title":"Your medication lists","message":"Keep each person's medicines and allergies in one place."}]}""")
        val user = UserSteps.start().open("CCMedications", "Medications")
        assertTrue(user.shows("Your medication lists"))
        // Don't-show is tapped before okay, so the preference is written before the onboarding
        // closes.
        user.tap(R.id.btn_dont_show).tap(R.id.btn_okay)
        assertFalse(user.has(CCFragModularOnboarding::class.java))
        // The default of true makes this pass only if the key was actually written as false.
        assertFalse(user.host.getSharedPreferences("HostActivity", Context.MODE_PRIVATE).getBoolean("ModMDontShow", true))

        assertTrue(user.shows("Sam"))
        // Because a profile already exists, the create button carries the "create another" label.
        assertEquals(user.host.getString(R.string.btn_create_another_profile), user.text(R.id.btn_create_profile_text))
        user.tap(R.id.btn_create_profile)
        assertTrue(user.has(CCFragProfileModal::class.java))
        user.tap(R.id.right_nav)
        assertFalse(user.has(CCFragProfileModal::class.java))

        user.tap(R.id.dosage_adult)
        assertEquals(user.host.getString(R.string.title_adult_dosage_tables), user.navTitle())
        // Each back returns to the medications home, so every sub-screen is opened from the same
        // starting screen.
        user.back().tap(R.id.dosage_child)
        assertEquals(user.host.getString(R.string.title_child_dosage_tables), user.navTitle())
        user.back().tap(R.id.pharmacy)
        assertEquals(user.host.getString(R.string.title_pharmacy), user.navTitle())
        user.back()
        assertEquals(user.host.getString(R.string.title_meds), user.navTitle())
        // The onboarding stays closed on return, because the preference now says not to show it.
        assertFalse(user.has(CCFragModularOnboarding::class.java))
        // the "?" in the nav bar still opens the onboarding
        user.host.findViewById<TextView>(R.id.right_nav).performClick(); AppHost.idle()
        assertTrue(user.shows("Your medication lists"))
    }

    /**
     * Re-reads the file on every call, so each check sees what the last save wrote; only the first
     * profile's list is returned.
     */
    private fun meds() = readJson("userdata/profiles.json").getJSONArray("profiles").getJSONObject(0).getJSONArray("medications")

    @Test
    fun allergiesAreKeptAndAMedicationIsAddedEditedAndRemoved() {
        putFile("userdata/profiles.json", SAM)
        // Tapping the profile's name opens that profile's medication screen, titled with the name.
        val user = UserSteps.start("ModMDontShow" to false).open("CCMedications", "Medications").tapText("Sam")
        assertEquals("Sam", user.navTitle())
        user.type(R.id.edit_allergies, "Peanuts").tap(R.id.btn_add_med)
        // The add tap is the only step between typing and this file check, so leaving the
        // allergies field for the add screen must persist it.
        assertEquals("Peanuts", readJson("userdata/profiles.json").getJSONArray("profiles").getJSONObject(0).getString("allergies"))

        user.type(R.id.edittext_meds_name, "Amoxicillin").type(R.id.edittext_dosage, "5 ml").tap(R.id.btn_save)
        assertEquals(user.host.getString(R.string.toast_med_saved), user.toast)
        assertEquals("5 ml", meds().getJSONObject(0).getString("dosage"))
        user.back()
        assertEquals("Peanuts", user.text(R.id.edit_allergies))

        user.tapText("Amoxicillin")
        assertEquals("5 ml", user.text(R.id.edittext_dosage))
        // Changing the dosage and pressing back, without saving, raises the discard dialog.
        user.type(R.id.edittext_dosage, "10 ml").back()
        assertEquals(user.host.getString(R.string.alert_discard_title), user.dialog.findViewById<TextView>(com.afollestad.materialdialogs.R.id.md_text_title).text)
        // The negative answer keeps the editor open, so the save that follows updates the existing
        // entry: the list stays at one item, now with the new dosage.
        user.answer(positive = false).tap(R.id.btn_save)
        assertEquals(user.host.getString(R.string.toast_med_updated), user.toast)
        assertEquals(1, meds().length())
        assertEquals("10 ml", meds().getJSONObject(0).getString("dosage"))

        // call pharmacy: none stored yet, then one stored
        user.tap(R.id.btn_call_pharmacy)
        // With no pharmacy.json yet, the call button only shows a toast asking for a pharmacy.
        assertEquals(user.host.getString(R.string.toast_store_a_pharmacy), user.toast)
        // The file is written while the screen is open, so the second tap shows the button reads
        // the file when tapped.
        putFile("userdata/pharmacy.json", """{"name":"Main St Pharmacy","phone":"5550111"}""")
        user.tap(R.id.btn_call_pharmacy)
        // The dial URI is "tel:" followed by the stored phone exactly as written.
        assertEquals("tel:5550111", shadowOf(user.host).nextStartedActivity.dataString)

        // Removal waits for the positive answer, then empties the list both in the file and on
        // screen.
        user.tap(R.id.btn_remove_med).answer(positive = true)
        assertEquals(0, meds().length())
        assertFalse(user.shows("Amoxicillin"))
    }

    @Test
    fun pharmacyFromTheContactsThenCallRemoveAndCreateByHand() {
        // The contacts permission is granted up front, so picking a contact proceeds without a
        // permission request.
        shadowOf(UserSteps.app).grantPermissions(Manifest.permission.READ_CONTACTS)
        val user = UserSteps.start("ModMDontShow" to false).open("CCMedications", "Medications").tap(R.id.pharmacy)
        val selectContact = user.host.getString(R.string.label_select_contact)
        // With no pharmacy stored, the name field shows the select-contact label.
        assertEquals(selectContact, user.text(R.id.pharmacy_name))

        user.tap(R.id.btn_pharmacy).tapInDialog(R.id.btn1).pickContact("Main St Pharmacy", "555-0111")
        assertEquals("Main St Pharmacy", user.text(R.id.pharmacy_name))
        // The contact's number is stored as the contact gives it, dashes included.
        assertEquals("555-0111", readJson("userdata/pharmacy.json").getString("phone"))

        // Once a pharmacy is stored, the dialog's first button calls it: an ACTION_VIEW intent
        // with a tel: URI.
        user.tap(R.id.btn_pharmacy).tapInDialog(R.id.btn1)
        val call = shadowOf(user.host).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, call.action)
        assertEquals("tel:555-0111", call.dataString)

        // The second button clears the pharmacy. The file remains, with an empty name.
        user.tap(R.id.btn_pharmacy).tapInDialog(R.id.btn2)
        assertEquals(selectContact, user.text(R.id.pharmacy_name))
        assertEquals("", readJson("userdata/pharmacy.json").getString("name"))

        user.tap(R.id.btn_pharmacy)
        // With nothing stored, the second button shows the add-circle glyph and opens a form for
        // entering the pharmacy by hand.
        assertEquals(user.host.getIcon(2001, "ion-md-add-circle"), user.dialog.findViewById<TextView>(R.id.btn2_icon).text.toString())
        user.tapInDialog(R.id.btn2).type(R.id.edit_name, "Corner Drugs").type(R.id.edit_phone, "5550222").tap(R.id.btn_save_contact)
        assertEquals("Corner Drugs", user.text(R.id.pharmacy_name))
        // A hand-typed "5550222" is stored as "555-0222", so typed numbers are formatted before
        // saving.
        assertEquals("555-0222", readJson("userdata/pharmacy.json").getString("phone"))
    }
}
