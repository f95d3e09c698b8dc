package com.velvetro.ccframework.symptomchecker.data.encounter

import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.ccapi.model.view.CCAPIElement

class SCETriage(val triageOptionsList: MutableList<SCETriageOption>) {
    companion object {
        const val TAG = "SCETriage"
    }
    init {
        // Order the list by ordinal, lowest first
        if (triageOptionsList.size > 1) {
            // Sorts the caller's list in place. sortBy is stable, so equal ordinals keep their
            // input order.
            triageOptionsList.sortBy { x-> x.ordinal }
        }
    }

    fun getTOElementsForEncounter(encounter: SCEEncounter, ccHost: CCHostActivity): List<CCAPIElement> {
        val elements = mutableListOf<CCAPIElement>()
        for(to in triageOptionsList) {
            // Only the first selected symptom is matched; with none selected no option matches.
            if (to.isMatch(encounter.summary.symptomsSelected.getOrNull(0) ?: break)) {
                // For "callDoctor" and "callDentist" pass in the encounter so that the
                // hosting app can do something with it.
                val e = to.element
                // Options without an element are skipped.
                if (e != null) {
                    when (e.type) {
                        "callDentist" -> e.title = ccHost.getFlexibleString(R.array.with_context_call_dentist, encounter)
                        "callDoctor" -> e.title = ccHost.getFlexibleString(R.array.with_context_call_doctor, encounter)
                    }
                    elements.add(e)
                }
            }
        }
        // Let the host app do additional filtering/processing.
        return ccHost.filterTriageOptions(elements, encounter)
    }
}
