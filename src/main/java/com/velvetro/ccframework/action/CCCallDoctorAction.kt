package com.velvetro.ccframework.action

import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEProvider

/**
 * Dials the doctor stored in the health profile of the current symptom check.
 */
public class CCCallDoctorAction(ccHost: CCHostActivity) : CCCallProviderAction(
    ccHost, ACTION_TYPE_CALL_DOCTOR, SCEProvider.ProviderType.PRIMARYCARE,
    R.string.toast_please_select_profile_doctor, R.array.with_context_no_doctor_stored
) {
    companion object {
        const val ACTION_TYPE_CALL_DOCTOR = "callDoctor"
    }
}
