package com.velvetro.ccframework.action

import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEProvider

/**
 * Dials the dentist stored in the health profile of the current symptom check.
 */
public class CCCallDentistAction(ccHost: CCHostActivity) : CCCallProviderAction(
    ccHost, ACTION_TYPE_CALL_DENTIST, SCEProvider.ProviderType.DENTIST,
    R.string.toast_please_select_profile_dentist, R.array.with_context_no_dentist_stored
) {
    companion object {
        const val ACTION_TYPE_CALL_DENTIST = "callDentist"
    }
}
