package com.velvetro.ccframework.symptomchecker.data.encounter

import android.util.Log
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import java.util.Collections

class SCEEncounter(val ccHost: CCHostActivity) {

    /**
     * Every setter and getter reads or writes this one summary, and resetSummary swaps in a fresh
     * instance, so callers must not keep a reference to an older summary.
     */
    var summary: SCEEncounterSummary = SCEEncounterSummary()
    var name: String? = null
    var healthProfileId: String? = null
    var isHealthProfileIsSelf: Boolean = false
    /**
     * Only 1, 2 and 3 have labels in getStepCurrentlyOnLabel, so the starting value 0 produces an
     * empty label.
     */
    var stepCurrentlyOn: Int = 0

    fun setAge(ageInDays: Int) {
        Log.e(TAG, "AGE IN DAYS: $ageInDays")
        summary.ageInDays = ageInDays
    }

    fun setAge(ageGroup: AgeGroup) {
        summary.ageGroup = ageGroup
    }

    fun getAgePretty(): String? {
        // An ageInDays of 0 counts as not set, so this returns null instead of formatting a zero
        // age.
        return if(summary.ageInDays != 0) {
            ccHost.getFlexibleString(R.array.with_context_age_expressions, summary.ageInDays)
        }else {
            Log.e(TAG, "sumary.getAgeInDays() == 0, returning null!")
            null
        }
    }

    fun getAgeGroup(): AgeGroup {
        // An unset age group counts as ADULT here, so getAgeGroupLabel gives the adult label until
        // setAge(AgeGroup) is called.
        return summary.ageGroup ?: AgeGroup.ADULT
    }

    fun getAgeGroupLabel(): String {
        return if(getAgeGroup() == AgeGroup.CHILD) {
            ccHost.getString(R.string.analytics_event_value_child)
        }else {
            ccHost.getString(R.string.analytics_event_value_adult)
        }
    }

    fun getAgeIndays(): Int {
        return summary.ageInDays
    }

    fun setGender(gender: SCEHealthProfile.GenderType) {
        summary.gender = gender
    }

    fun getGender(): SCEHealthProfile.GenderType {
        // An unset gender comes back as ANY, and getGenderCodeString maps both null and ANY to
        // "A".
        return summary.gender ?: SCEHealthProfile.GenderType.ANY
    }

    fun getGenderCodeString(): String {
        return if(summary.gender == SCEHealthProfile.GenderType.MALE) {
            "M"
        }else if(summary.gender == SCEHealthProfile.GenderType.FEMALE) {
            "F"
        }else {
            "A"
        }
    }

    /**
     * Add a topic to the top of the topics viewed list (removing it from its original spot, if it's there)
     * In addition, reset the triage options and symtpoms they've been provided so far
     * @param {SCETopicStub} topicStub - The topic being viewed
     */
    fun topicViewed(topicStub: SCETopicStub) {
        var topicsViewed = summary.topicsViewed
        // Ids are compared ignoring case, so "Fever" and "fever" count as one topic. Every such
        // entry is removed before the topic goes to the front, leaving at most one entry for it.
        topicsViewed.removeAll { it.id.equals(topicStub.id, ignoreCase = true) }
        topicsViewed.add(0, topicStub)
        summary.topicsViewed = topicsViewed
        summary.triageOptions = ArrayList()
        summary.symptomsSelected = ArrayList()
        summary.printTopicsViewed()
    }

    fun getLastSCETopicViewed(): SCETopicStub? {
        // Because topicViewed puts the newest topic at index 0, this returns the most recently
        // viewed topic of type "symptom", or null if none has been viewed.
        return summary.topicsViewed.firstOrNull { it.type.equals("symptom") }
    }

    /**
     * Moves the symptom to the front of the selected symptoms, adding it if it isn't there yet.
     * @param symptom
     */
    fun selectSymptom(symptom: SCESymptom) {
        Log.e(TAG, "selectSymptom()::" + symptom.text)
        var symptomsSelected = summary.symptomsSelected
        var found = false
        val lastIndex = symptomsSelected.size - 1
        if(lastIndex >= 0) {
            // For [A, B, C], selecting B matches at i=1, which gives [A, C] and then [B, A, C].
            // The loop then checks C at i=2 and finds no match.
            for(i in 0..lastIndex) {
                if (symptomsSelected[i].id.equals(symptom.id, ignoreCase = true)) {
                    symptomsSelected.removeAt(i)
                    symptomsSelected.add(0, symptom)
                    found = true
                }
            }
        }
        // A symptom not yet selected goes to the front, so the list is always ordered newest
        // first.
        if(!found) symptomsSelected.add(0, symptom)
        summary.symptomsSelected = symptomsSelected
    }

    fun removeSymptom(symptom: SCESymptom) {
        // Every entry whose id matches ignoring case is removed, and an empty list is left as it
        // is.
        var symptomsSelected = summary.symptomsSelected
        val lastIndex = symptomsSelected.size - 1
        if(lastIndex >= 0) {
            // Walk backwards so removals don't shift the indices still to be visited
            for(i in lastIndex downTo 0) {
                if (symptomsSelected[i].id.equals(symptom.id, ignoreCase = true)) {
                    symptomsSelected.removeAt(i)
                }
            }
        }

        summary.symptomsSelected = symptomsSelected
    }

    fun selectBodyArea(bodyArea: String?) {
        // A null body area leaves the list unchanged.
        if(bodyArea != null) {
            var bodyAreasSelected = summary.bodyAreasSelected
            var found = false
            val lastIndex = bodyAreasSelected.size - 1
            if(lastIndex >= 0) {
                for (i in 0..lastIndex) {
                    if (bodyAreasSelected[i].equals(bodyArea, ignoreCase = true)) {
                        // A match is copied in right after itself, and then the original is
                        // removed, so it keeps its index. Only a body area that is not yet present
                        // is added at the front.
                        bodyAreasSelected.add(i + 1, bodyArea)
                        bodyAreasSelected.removeAt(i)
                        found = true
                    }
                }
            }

            if(!found) bodyAreasSelected.add(0, bodyArea)
        }
    }

    fun getStepCurrentlyOnLabel(): String {
        val stepLabel: String
        when(stepCurrentlyOn) {
            1 -> stepLabel = ccHost.getString(R.string.analytics_event_value_step_1)
            2 -> stepLabel = ccHost.getString(R.string.analytics_event_value_step_2)
            3 -> stepLabel = ccHost.getString(R.string.analytics_event_value_step_3)
            else -> { stepLabel = ""
                Log.e(TAG, "getStepCurrentlyOnLabel():: returning empty String for step $stepCurrentlyOn")
            }
        }
        return stepLabel
    }

    fun resetSummary() {
        // This clears the summary, name and healthProfileId but leaves stepCurrentlyOn and
        // isHealthProfileIsSelf unchanged.
        summary = SCEEncounterSummary()
        name = null
        healthProfileId = null
    }

    /** Sorts on sequence only. */
    fun sequenceSort(list: MutableList<SCESymptom>): MutableList<SCESymptom> {
        // The list is sorted in place and the same list is returned. Collections.sort is stable,
        // so symptoms with equal sequence keep their input order.
        Collections.sort(list, Comparator { a, b ->
            if (a.sequence < b.sequence) -1 else if (a.sequence > b.sequence) 1 else 0
        })
        return list
    }

    /** Sorts on level followed by sequence within each level. */
    fun levelAndSequenceSort(list: MutableList<SCESymptom>): MutableList<SCESymptom> {
        // Level sorts first. For example, level 1 with sequence 5 comes before level 2 with
        // sequence 1, and sequence only decides between symptoms of the same level.
        Collections.sort(list, Comparator { a, b ->
            if (a.level < b.level) -1 else if (a.level > b.level) 1
            else if(a.sequence < b.sequence) -1 else if (a.sequence > b.sequence) 1 else 0
        })
        return list
    }

    fun searchPerformed(search: String) {
    }

    companion object {
        const val TAG = "SCEEncounter"
    }

    enum class AgeGroup(private val stringValue: String, private val intValue: Int) {
        ADULT("adult", 0),CHILD("child", 1);

        /**
         * The lowercase stringValue ("adult" or "child") is returned instead of the constant name.
         */
        override fun toString(): String {
            return this.stringValue
        }

    }
}
