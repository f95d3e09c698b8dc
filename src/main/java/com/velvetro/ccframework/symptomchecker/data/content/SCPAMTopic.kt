package com.velvetro.ccframework.symptomchecker.data.content

import com.velvetro.acframework.json.JsonableBase
import org.json.JSONObject

/**
 * A parent-advice page (parentadvice<id>.json), shown as a special topic. text is HTML.
 *
 * The fields are read from the top level, or from the object named after the file
 * ("parentadvice" for "parentadvice7.json") when the file wraps them.
 */
class SCPAMTopic(jso: JSONObject, val fileName: String) : JsonableBase() {

    var id: String? = null
    var title: String? = null
    var text: String? = null
    var copyright: String? = null

    init {
        fromJSON(jso)
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso.optJSONObject(fileName.takeWhile { it.isLetter() }) ?: jso)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
