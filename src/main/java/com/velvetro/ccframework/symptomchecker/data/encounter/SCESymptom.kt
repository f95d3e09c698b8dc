package com.velvetro.ccframework.symptomchecker.data.encounter

import com.velvetro.ccframework.symptomchecker.data.content.SCTopic_Disposition

/**
 * A symptom the user can pick during an encounter: one question of one disposition of a topic,
 * with that disposition's level and text.
 */
class SCESymptom {

    var id: String? = null
    var text: String = ""
    /**
     * The recommendation: the text of the symptom's disposition.
     */
    var disposition: String? = null
    /**
     * The disposition level, one of the SCTopic_Disposition.LEVEL_ values.
     */
    var level: Int = 0
    var sequence: Int = 0
    var topic_title: String? = null
    var topic_id: String? = null
    var first_aid_title: String? = null
    var first_aid_id: String? = null
    var urgent_care: Boolean = false
    var telemedicine: String? = null

    /**
     * How urgent the level is, for colours and headers: SCARY_CARE_AT_HOME for self care,
     * SCARY_GET_HELP_SOON for a call to the doctor or dentist (office hours or within 24 hours),
     * SCARY_GET_HELP_NOW for every other level (poison center, call now, ER, 911).
     */
    val scaryLevel: Int
        get() = when (level) {
            SCTopic_Disposition.LEVEL_SELFCARE -> SCARY_CARE_AT_HOME
            SCTopic_Disposition.LEVEL_CALL_DOCOFF,
            SCTopic_Disposition.LEVEL_CALL_DENTOFF,
            SCTopic_Disposition.LEVEL_CALL_DOC24HR,
            SCTopic_Disposition.LEVEL_CALL_DENT24HR -> SCARY_GET_HELP_SOON
            else -> SCARY_GET_HELP_NOW
        }

    companion object {
        const val SCARY_GET_HELP_NOW = 70
        const val SCARY_GET_HELP_SOON = 71
        const val SCARY_CARE_AT_HOME = 72
    }
}
