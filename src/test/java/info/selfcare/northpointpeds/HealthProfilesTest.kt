/*
 * Robolectric tests of health profiles driven through UserSteps, whose step calls return the
 * helper so steps chain. After each step the tests read userdata/profiles.json to check what was
 * stored, not only what is shown. Profiles are made and edited from the profiles list and from the
 * overlay that Medications and the symptom checker open; the last test sets a doctor from the
 * contacts and a dentist by hand, then calls and removes one.
 */
package info.selfcare.northpointpeds

import android.Manifest
import android.app.DatePickerDialog
import android.content.Intent
import android.content.DialogInterface
import android.widget.Switch
import com.velvetro.ccframework.R
import info.selfcare.northpointpeds.UserSteps.Companion.readJson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HealthProfilesTest {

    @Test
    fun createEditAndRemoveAProfileFromTheList() {
        // open takes the module and the menu label that leads to it.
        val user = UserSteps.start().open("CCHealthProfiles", "Health profiles")
        user.tap(R.id.btn_add)
        // an empty name is refused: the warnings show and nothing is stored
        user.tap(R.id.btn_save)
        assertTrue(user.visible(R.id.name_warning))
        // A refused save leaves the stored profile array empty.
        assertEquals(0, readJson("userdata/profiles.json").getJSONArray("profiles").length())

        // The picked 2019, 3, 7 is stored below as "2019--03--07": the month argument is written
        // as given, padded to two digits.
        user.type(R.id.name_edit, "Sam").pickBirthDate(2019, 3, 7).tap(R.id.female_button)
        // The switch marks the profile as the user's own, stored as self and shown as "(Me)" in
        // the list.
        user.screen.findViewById<Switch>(R.id.set_primary_edit).isChecked = true
        user.tap(R.id.btn_save)
        var p = readJson("userdata/profiles.json").getJSONArray("profiles").getJSONObject(0)
        assertEquals("Sam", p.getString("name"))
        assertEquals("2019--03--07", p.getString("birthdate"))
        assertEquals("Female", p.getString("gender"))
        assertTrue(p.getBoolean("self"))
        assertTrue(user.visible(R.id.btn_remove_profile))

        user.back()
        assertTrue(user.shows("Sam (Me)"))
        user.tapText("Sam (Me)").type(R.id.name_edit, "Samantha").tap(R.id.male_button).tap(R.id.btn_save)
        assertEquals(user.host.getString(R.string.toast_profile_updated), user.toast)
        p = readJson("userdata/profiles.json").getJSONArray("profiles").getJSONObject(0)
        assertEquals("Samantha", p.getString("name"))
        assertEquals("Male", p.getString("gender"))

        // answer(positive = true) confirms the removal dialog.
        user.tap(R.id.btn_remove_profile).answer(positive = true)
        assertEquals(0, readJson("userdata/profiles.json").getJSONArray("profiles").length())
        assertFalse(user.shows("Samantha"))
    }

    @Test
    fun theProfileOverlayFromMedicationsAndFromTheSymptomCheckerReloadsItsCallerAndIncompleteProfilesTakeTheTypedName() {
        // incomplete profiles, as the legacy import leaves them
        UserSteps.putFile("userdata/profiles.json", """{"profiles":[{"id":"LEO1","name":"Leo","year":1850,"month":1,"day":1,"complete":false},""" +
            """{"id":"MIA1","name":"Mia","year":1850,"month":1,"day":1,"complete":false}]}""")
        // Starts with the two named flags set to false.
        val user = UserSteps.start("ModMDontShow" to false, "ModSCDontShow" to false)

        user.open("CCMedications", "Medications").tap(R.id.btn_create_profile)
        user.type(R.id.name_edit, "Ana").pickBirthDate(2015, 0, 20).tap(R.id.any_button).tap(R.id.btn_save)
        // After saving, Medications shows its list with the new profile.
        assertTrue(user.visible(R.id.group_list))
        assertTrue(user.shows("Ana"))
        user.back()

        // the symptom checker: an incomplete profile opens the overlay, filled with its name
        user.open("CCSymptoms", "Symptom checker")
        val grid = user.screen.findViewById<android.widget.AdapterView<*>>(R.id.list_select_profile)
        // Clicks the first profile in the grid, then idles so the overlay opens.
        grid.performItemClick(grid.getChildAt(0), 0, 0L); AppHost.idle()
        assertEquals("Leo", user.text(R.id.name_edit))
        user.type(R.id.name_edit, "Leo Ortiz").pickBirthDate(2018, 5, 1).tap(R.id.male_button).tap(R.id.btn_save)
        // Leo stays at index 0, now complete with the typed name and gender.
        val leo = readJson("userdata/profiles.json").getJSONArray("profiles").getJSONObject(0)
        assertTrue(leo.getBoolean("complete"))
        assertEquals("Male", leo.getString("gender"))
        assertEquals("Leo Ortiz", leo.getString("name"))
        // The caller reloaded: the nav title is still the symptom checker's.
        assertEquals(user.host.getString(R.string.title_symptom_checker), user.host.findViewById<android.widget.TextView>(R.id.center_nav).text)

        // the Health Profiles form
        user.open("CCHealthProfiles", "Health profiles").tapText("Mia")
        user.type(R.id.name_edit, "Mia Ortiz").pickBirthDate(2016, 2, 3).tap(R.id.female_button).tap(R.id.btn_save)
        // Mia is at index 1 and is completed from the Health Profiles form.
        val mia = readJson("userdata/profiles.json").getJSONArray("profiles").getJSONObject(1)
        assertEquals(listOf("Mia Ortiz", "Female", true), listOf(mia.getString("name"), mia.getString("gender"), mia.getBoolean("complete")))
    }

    @Test
    fun doctorFromTheContactsDentistByHandThenCallAndRemove() {
        UserSteps.putFile("userdata/profiles.json", SAM)
        // Granted so picking from the contacts is allowed.
        shadowOf(UserSteps.app).grantPermissions(Manifest.permission.READ_CONTACTS)
        val user = UserSteps.start().open("CCHealthProfiles", "Health profiles").tapText("Sam").tap(R.id.doctors_and_dentists)
        val selectContact = user.host.getString(R.string.label_select_contact)
        assertEquals(selectContact, user.text(R.id.doctor_name))

        // btn1 in the dialog picks from the contacts; of the picked contact's two numbers,
        // 555-0101 is the one stored.
        user.tap(R.id.btn_doctor).tapInDialog(R.id.btn1).pickContact("Dr Lee", "555-0101", "555-0199")
        assertEquals("Dr Lee", user.text(R.id.doctor_name))
        user.tap(R.id.btn_dentist).tapInDialog(R.id.btn2)
        // The typed "5550123" is stored as "555-0123".
        user.type(R.id.edit_name, "Smile Dental").type(R.id.edit_phone, "5550123").tap(R.id.btn_save_contact)
        assertEquals("Smile Dental", user.text(R.id.dentist_name))
        assertEquals(listOf("PrimaryCare Dr Lee 555-0101", "Dentist Smile Dental 555-0123"), providers())

        // With a doctor set, btn1 calls the stored number and btn2 removes the doctor.
        user.tap(R.id.btn_doctor).tapInDialog(R.id.btn1)
        val call = shadowOf(user.host).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, call.action)
        assertEquals("tel:555-0101", call.dataString)
        user.tap(R.id.btn_doctor).tapInDialog(R.id.btn2)
        assertEquals(selectContact, user.text(R.id.doctor_name))
        assertEquals(listOf("Dentist Smile Dental 555-0123"), providers())
    }

    /**
     * Lists the first profile's providers as "type name phone" for one-line checks.
     */
    private fun providers() = readJson("userdata/profiles.json").getJSONArray("profiles").getJSONObject(0).getJSONArray("providers")
        .let { a -> (0 until a.length()).map { a.getJSONObject(it).run { "${getString("type")} ${getString("name")} ${getString("phone")}" } } }

    companion object {
        /**
         * A single complete profile with its birthdate already stored.
         */
        const val SAM = """{"profiles":[{"id":"SAM1","name":"Sam","year":2019,"month":3,"day":7,"birthdate":"2019--03--07","gender":"Female","complete":true}]}"""
    }
}
