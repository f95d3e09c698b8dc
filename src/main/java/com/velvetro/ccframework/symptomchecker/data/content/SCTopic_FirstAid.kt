package com.velvetro.ccframework.symptomchecker.data.content

import com.velvetro.acframework.json.JsonableBase
import org.json.JSONObject

/**
 * A first-aid page that a topic refers to under "firstaid". The id names the page
 * (image<id>.json).
 */
class SCTopic_FirstAid(jso: JSONObject) : JsonableBase() {

    var id: String? = null
    var title: String? = null

    init {
        fromJSON(jso)
    }
}
