package com.velvetro.ccframework.symptomchecker.data.content

import com.velvetro.acframework.json.JsonableBase
import com.velvetro.ccframework.symptomchecker.SCContentProvider
import org.json.JSONObject

/**
 * A special topic page (specialtopic<id>.json): instructions and other pages that are not care
 * guides. text is HTML. The fields are read from the top level, or from a "specialtopic" object
 * when the file wraps them.
 */
class SCSpecialTopic(jso: JSONObject, val cp: SCContentProvider) : JsonableBase() {
    companion object {
        protected const val PROP_SPECIAL_TOPIC = "specialtopic"
    }

    var id: String? = null
    var title: String? = null
    var text: String? = null
    var copyright: String? = null

    init {
        fromJSON(jso)
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso.optJSONObject(PROP_SPECIAL_TOPIC) ?: jso)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
