package com.velvetro.ccframework.symptomchecker.data.encounter

import android.util.Log

/**
 * What an encounter has gathered so far: who it is for, the topics viewed (newest first), the
 * symptoms selected (the chosen one first) and the body areas selected.
 */
class SCEEncounterSummary {

    var ageInDays: Int = 0
    var ageGroup: SCEEncounter.AgeGroup? = null
    var gender: SCEHealthProfile.GenderType? = null
    var topicsViewed: MutableList<SCETopicStub> = ArrayList()
    var triageOptions: MutableList<SCETriageOption> = ArrayList()
    var symptomsSelected: MutableList<SCESymptom> = ArrayList()
    var bodyAreasSelected: MutableList<String> = ArrayList()

    /**
     * Logs the topics viewed, one line each, newest first.
     */
    fun printTopicsViewed() {
        Log.d(TAG, "topicsViewed: ${topicsViewed.size}")
        for (i in topicsViewed.indices) {
            val topic = topicsViewed[i]
            Log.d(TAG, "  $i: ${topic.type} ${topic.id} ${topic.title}")
        }
    }

    companion object {
        const val TAG = "SCEEncounterSummary"
    }
}
