/*
 * Checks the rules that the profile, medication and pharmacy screens keep, driving them through
 * UserSteps and reading what lands in filesDir. One test walks the contacts permission request
 * through each answer the system can give. Robolectric shows no system dialog, so the test feeds
 * each result back by hand. The other test enters refused or repeated data and checks what is
 * stored. Both start the host with ModMDontShow set to false, and each step relies on the screen
 * the previous step left on top.
 */
package info.selfcare.northpointpeds

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.Switch
import com.velvetro.ccframework.R
import info.selfcare.northpointpeds.HealthProfilesTest.Companion.SAM
import info.selfcare.northpointpeds.UserSteps.Companion.app
import info.selfcare.northpointpeds.UserSteps.Companion.putFile
import info.selfcare.northpointpeds.UserSteps.Companion.readJson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ProfileRulesTest {

    /**
     * Reads the profiles array afresh on every call, so assertions see what the screens last
     * saved.
     */
    private fun profiles() = readJson("userdata/profiles.json").getJSONArray("profiles")

    @Test
    fun contactPickerPermissionEachAnswerReachesItsBranch() {
        val user = UserSteps.start("ModMDontShow" to false).open("CCMedications", "Medications").tap(R.id.pharmacy)
        val contacts = arrayOf(Manifest.permission.READ_CONTACTS)
        // Each request goes through the pharmacy button and the first button of the dialog it
        // opens; the permission request itself is an activity started for result, which answer()
        // completes.
        fun askForContacts() = user.tap(R.id.btn_pharmacy).tapInDialog(R.id.btn1)
        /** The system's permission dialog answers (rationale: whether Android would still explain next time). */
        fun answer(granted: Boolean, rationale: Boolean) {
            // Set before the result is delivered, so the app's rationale check after a denial
            // reads the value this answer stands for.
            shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(contacts[0], rationale)
            if (granted) shadowOf(app).grantPermissions(contacts[0])
            val request = shadowOf(user.host).nextStartedActivityForResult
            // Builds the result the system permission activity returns: the asked names plus a
            // parallel results array with one entry per name.
            val result = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, contacts).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED))
            shadowOf(user.host).receiveResult(request.intent, Activity.RESULT_OK, result)
            AppHost.idle()
        }

        askForContacts()
        assertEquals(contacts.toList(), shadowOf(user.host).lastRequestedPermission.requestedPermissions.toList())
        // A denial while a rationale is still due: the app reports a plain denial.
        answer(granted = false, rationale = true)
        assertEquals(user.host.getString(R.string.permission_readcontacts_denied), user.toast)

        // rationale due: the app explains first; "Deny" is a denial, "Allow" asks the system
        org.robolectric.shadows.ShadowToast.reset()
        // The toast was reset just before this, so the next toast check cannot pass on the toast
        // left by the first denial.
        askForContacts()
        // The rationale flag is still true from the last answer, so the app shows its own dialog
        // first; its negative button counts as a denial with no system request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); AppHost.idle()
        assertEquals(user.host.getString(R.string.permission_readcontacts_denied), user.toast)
        askForContacts()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); AppHost.idle()
        // A denial with no rationale due means Android will not ask again, so the app shows the
        // never-ask message instead.
        answer(granted = false, rationale = false)
        assertEquals(user.host.getString(R.string.permission_readcontacts_neverask), user.toast)

        askForContacts()
        answer(granted = true, rationale = false)
        // Granted, so the pharmacy button now opens the contact picker; pickContact serves one
        // contact with one number and returns it as the pick.
        user.pickContact("Main St Pharmacy", "555-0111")
        assertEquals("Main St Pharmacy", user.text(R.id.pharmacy_name))
    }

    @Test
    fun refusedEntriesStoreNothing() {
        // A single stored profile and a minimal app definition, both written before the host
        // starts so it reads them at launch.
        putFile("userdata/profiles.json", SAM)
        putFile("cc/app.json", """{"name":"Northpoint","age_range":"p","languages":[{"lang":"en-US","active":true}]}""")
        val user = UserSteps.start("ModMDontShow" to false)
        // a stored profile keeps its name when the field is emptied
        user.open("CCHealthProfiles").tapText("Sam").type(R.id.name_edit, "").tap(R.id.btn_save)
        // Saving with an empty name shows the warning and leaves the stored name untouched.
        assertTrue(user.visible(R.id.name_warning))
        assertEquals("Sam", profiles().getJSONObject(0).getString("name"))
        // only one profile is "me"
        user.screen.findViewById<Switch>(R.id.set_primary_edit).isChecked = true
        // Sam is made primary and saved first; then a second profile, Max, is added, given a birth
        // date and also marked primary.
        user.type(R.id.name_edit, "Sam").tap(R.id.btn_save).back().tap(R.id.btn_add)
        user.type(R.id.name_edit, "Max").tap(R.id.any_button).pickBirthDate(2020, 1, 2)
        user.screen.findViewById<Switch>(R.id.set_primary_edit).isChecked = true
        user.tap(R.id.btn_save)
        // After the second save only Max, at index 1, has self true, so marking one profile
        // primary cleared the flag on the other.
        assertEquals(listOf(false, true), (0 until 2).map { profiles().getJSONObject(it).getBoolean("self") })
        user.back().back()

        // the peds app has no adult dosage tables
        user.open("CCMedications")
        assertEquals(View.GONE, user.screen.findViewById<View>(R.id.dosage_adult).visibility)
        // a medication needs a name; saved twice it is still one medication
        user.tapText("Sam").tap(R.id.btn_add_med).type(R.id.edittext_dosage, "5 ml").tap(R.id.btn_save)
        assertEquals(user.host.getString(R.string.toast_please_enter_med_name), user.toast)
        // The refused save leaves the profile's medications empty.
        assertEquals(0, profiles().getJSONObject(0).getJSONArray("medications").length())
        // The second save edits the medication just created instead of adding another, so one
        // entry remains and it holds the later dosage.
        user.type(R.id.edittext_meds_name, "Zinc").tap(R.id.btn_save).type(R.id.edittext_dosage, "10 ml").tap(R.id.btn_save)
        val meds = profiles().getJSONObject(0).getJSONArray("medications")
        assertEquals(1, meds.length())
        assertEquals("10 ml", meds.getJSONObject(0).getString("dosage"))
        user.back().back()

        // a pharmacy entered by hand needs a name and a number
        user.tap(R.id.pharmacy).tap(R.id.btn_pharmacy).tapInDialog(R.id.btn2)
        user.type(R.id.edit_name, "Corner Drugs").tap(R.id.btn_save_contact)
        assertEquals(user.host.getString(R.string.toast_please_enter_valid_name_number), user.toast)
        // No pharmacy file exists, so the refused entry was never written.
        assertFalse(java.io.File(app.filesDir, "userdata/pharmacy.json").exists())
    }
}
