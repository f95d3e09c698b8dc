package com.velvetro.ccframework.action

import android.widget.Toast

import com.velvetro.acframework.data.action.ACDialAction
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfileList
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEProvider

/**
 * Dials the doctor stored in the health profile of the current symptom check. Without a chosen
 * profile, or when that profile has no doctor, the user is told so in a toast instead.
 */
public class CCCallDoctorAction(private val ccHost: CCHostActivity) : CCAction(ccHost, ACTION_TYPE_CALL_DOCTOR) {
    companion object {
        const val ACTION_TYPE_CALL_DOCTOR = "callDoctor"
    }

    /**
     * Returns true only when the dialer was opened.
     */
    override fun execute(): Boolean {
        val profileId = ccHost.encounter.healthProfileId
        if (profileId == null) {
            Toast.makeText(ccHost, ccHost.getString(R.string.toast_please_select_profile_doctor), Toast.LENGTH_LONG).show()
            return false
        }
        // The profile list is reloaded from storage, so later edits to the profile are seen.
        val list = SCEHealthProfileList()
        list.load(ccHost)
        val profile = list.getHealthProfile(profileId) ?: return false
        val provider = profile.getProvider(SCEProvider.ProviderType.PRIMARYCARE)
        if (provider == null) {
            Toast.makeText(ccHost, ccHost.getFlexibleString(R.array.with_context_no_doctor_stored, profile), Toast.LENGTH_LONG).show()
            return false
        }
        val dialAction = ACDialAction(ccHost)
        dialAction.phone = provider.phone
        return dialAction.execute()
    }
}
