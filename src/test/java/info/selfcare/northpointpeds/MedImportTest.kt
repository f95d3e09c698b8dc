/*
 * Checks the one-time import of the old symptom checker database into health profiles. The first
 * test writes people, an allergy and a medication through the old data sources, starts the app and
 * checks only people with medications become profiles, that their data shows in Medications and
 * that a second start adds nothing. The second test checks an app with no old data still sets the
 * done flag.
 */
package info.selfcare.northpointpeds

import android.content.Context
import com.velvetro.ccframework.R
import com.velvetro.ccframework.symptomchecker.data.dataimport.SCIMed
import com.velvetro.ccframework.symptomchecker.data.dataimport.SCIMedDataSource
import com.velvetro.ccframework.symptomchecker.data.dataimport.SCIPersonDataSource
import info.selfcare.northpointpeds.UserSteps.Companion.app
import info.selfcare.northpointpeds.UserSteps.Companion.readJson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MedImportTest {

    /**
     * The flag the app stores in its preferences once the import has run; false when absent.
     */
    private fun imported() = app.getSharedPreferences("HostActivity", Context.MODE_PRIVATE).getBoolean("hasRunMedImport", false)

    @Test
    fun peopleWithMedicationsFromTheOldDatabaseBecomeHealthProfilesOnce() {
        // the old app's database, written through its own data sources
        val people = SCIPersonDataSource(app)
        val maui = people.createRow("Maui")
        // Moana gets no medication, so the import must skip her.
        people.createRow("Moana") // no medications: not imported
        people.setAllergy(maui.id, "Shellfish")
        SCIMedDataSource(app).createRow(SCIMed().apply { perId = maui.id; name = "Ibuprofen"; dosage = "200 mg"; rxNumber = "RX42" })

        val user = UserSteps.start("ModMDontShow" to false)
        assertTrue(imported())
        val profiles = readJson("userdata/profiles.json").getJSONArray("profiles")
        // Only Maui, who has a medication, becomes a profile.
        assertEquals(1, profiles.length())
        assertEquals("RX42", profiles.getJSONObject(0).getJSONArray("medications").getJSONObject(0).getString("rx_number"))

        user.open("CCMedications", "Medications").tapText("Maui")
        assertEquals("Shellfish", user.text(R.id.edit_allergies))
        user.tapText("Ibuprofen")
        assertEquals("200 mg", user.text(R.id.edittext_dosage))

        // A second start must not import again: the profile count stays 1.
        AppHost.startHost()
        assertEquals(1, readJson("userdata/profiles.json").getJSONArray("profiles").length())
    }

    @Test
    fun withNoOldDatabaseNothingIsImportedAndTheFlagIsSet() {
        UserSteps.start()
        assertTrue(imported())
        // With no old database the import still counts as run and no profiles are added.
        assertEquals(0, readJson("userdata/profiles.json").getJSONArray("profiles").length())
    }
}
