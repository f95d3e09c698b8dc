package com.velvetro.ccframework.symptomchecker.data.content

import com.velvetro.acframework.json.JsonableBase
import org.json.JSONObject

/**
 * One row of supplementaltable.json / supplementaltablepeds.json. The id names the special topic
 * (specialtopic<id>.json) that the row opens.
 */
class SCSupplemental(jso: JSONObject) : JsonableBase() {

    var id: String? = null
    var title: String? = null

    init {
        fromJSON(jso)
    }
}
