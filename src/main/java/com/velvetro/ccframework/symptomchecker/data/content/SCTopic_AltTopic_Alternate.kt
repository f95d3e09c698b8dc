package com.velvetro.ccframework.symptomchecker.data.content

import com.velvetro.acframework.json.JsonableBase
import org.json.JSONObject

/**
 * A related care guide listed under a topic's "alternatetopics". The id names the topic file
 * (topic<id>.json) that is opened when the user picks it.
 */
class SCTopic_AltTopic_Alternate(jso: JSONObject) : JsonableBase() {

    var id: String? = null
    var title: String? = null

    init {
        fromJSON(jso)
    }
}
