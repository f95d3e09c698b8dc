package com.velvetro.ccframework.symptomchecker.data.content

import com.velvetro.acframework.json.JsonableBase
import org.json.JSONObject

/**
 * One question ("call if ...") of a disposition. Each becomes one symptom the user can pick on
 * the what-to-do screen, carrying its disposition's level and text. Keys are read shallow: "id",
 * "text", "seq", "firstaidid", "firstaidtitle", "urgentCare" and "telemedicine".
 */
class SCTopic_Disposition_Q(jso: JSONObject, disposition: SCTopic_Disposition) : JsonableBase() {

    var id: String? = null
    var text: String? = null
    /**
     * Order of the question within its disposition.
     */
    var seq: Int = 0
    /**
     * The first-aid page (image<id>.json) that goes with this question, if any.
     */
    var firstaidid: String? = null
    var firstaidtitle: String? = null
    var isUrgentCare: Boolean = false
    var telemedicine: String? = null

    //parent disposition
    val disposition: SCTopic_Disposition

    init {
        // Assigned before parsing, as SCTopic_Disposition does with its topic.
        this.disposition = disposition
        fromJSON(jso)
    }
}
