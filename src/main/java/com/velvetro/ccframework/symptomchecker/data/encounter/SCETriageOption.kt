package com.velvetro.ccframework.symptomchecker.data.encounter

import android.util.Log

import com.velvetro.ccframework.ccapi.model.view.CCAPIElement

import java.util.Calendar
import java.util.TimeZone

class SCETriageOption() {
    companion object {
        const val TAG = "SCETriageOption"
    }

    var platform: String? = null
    val levels = mutableListOf<Int>()
    var urgent_care: Boolean = false
    val telemedicine = mutableListOf<String>()
    val schedule = mutableListOf<SCESchedule>()
    var element: CCAPIElement? = null
    var ordinal: Int = 0

    var first_aid: Boolean = false
    /**
     * Checks run in order: platform, levels, urgent care, telemedicine, then first aid or
     * schedule. An empty levels list never matches.
     */
    fun isMatch(symptom: SCESymptom): Boolean {
        val isMatch = platform == "android" || platform == "all"
        if( !isMatch) return false
        if (levels.isEmpty()) {
            return false
        } else {
            val fullMatch = levels.find{ lvl -> symptom.level == lvl }
            if (fullMatch == null) {
                Log.w(TAG, "Not Found in Levels!")
                return false
            } else
                Log.w(TAG, "Found it in Levels.")
        }
        // Only limits matches when this option requires urgent care.
        if (urgent_care && urgent_care != symptom.urgent_care) {
            return false
        }
        // Skipped when either side has no telemedicine value.
        if (telemedicine.isNotEmpty() && symptom.telemedicine != null) {
            val fullMatch = telemedicine.find{ x-> x == symptom.telemedicine }
            if (fullMatch == null) {
                return false
            }
        }


        // When set, the schedule is ignored. The match rests only on a non-empty first_aid_id.
        if (first_aid) {
            Log.w(TAG, "first_aid=${first_aid} s.first_aid_id=${symptom.first_aid_id}")
            return !(symptom.first_aid_id == null || symptom.first_aid_id!!.isEmpty())
        }

        return checkSchedule()
    }

    private fun checkSchedule() :Boolean {
        // Check day and time of day
        if (schedule.isEmpty()) {
            return true // Assume true if no schedule is defined
        }

        // One matching schedule entry is enough.
        for(i in schedule.indices) {
            // convert the schedule timezone to a Calendar object
            val tz = try {
                // An unrecognised ID gives GMT rather than throwing.
                Calendar.getInstance(TimeZone.getTimeZone(schedule[i].timezone))
            } catch (e: Exception) {
                // If timezone parsing failed return the default timezone
                Calendar.getInstance()
            }

            // Get the day of the week in the schedule's timezone.
            // SUNDAY=1; MONDAY=2; TUESDAY=3; WEDNESDAY=4; THURSDAY=5; FRIDAY=6; SATURDAY=7

            val currentDay = tz?.get(Calendar.DAY_OF_WEEK)
            Log.w(TAG, "checkSchedule()::currentDay=${currentDay}")
            // Get the time of day in the schedule's timezone too
            // Convert to an integer of form 0-2400
            val currentTime = (tz.get(Calendar.HOUR_OF_DAY) * 100) +
                    (tz.get(Calendar.MINUTE))
            Log.w(TAG, "checkSchedule()::currentTime=${currentTime}")
            for (j in schedule[i].daysParsed.indices) {
                if (schedule[i].daysParsed[j] == currentDay &&
                    currentTime >= schedule[i].time_of_day_min && currentTime <= schedule[i].time_of_day_max
                ) {
                    Log.w(TAG, "checkSchedule()::returning true")
                    return true
                }
            }
        }
        Log.w(TAG, "checkSchedule()::returning false")
        return false
    }
}
