package com.velvetro.cfframework.util

import org.json.JSONObject

/**
 * The little that is kept of a favorite contact: its id, name and specialty line. It is written
 * with toJSON() and read back with the JSONObject constructor; a missing key reads as "".
 */
class CFContactStub() {
    var id: String = ""
    var title: String = ""
    var subtitle: String = ""

    constructor(jso: JSONObject) : this() {
        id = jso.optString(KEY_ID, "")
        title = jso.optString(KEY_TITLE, "")
        subtitle = jso.optString(KEY_SUBTITLE, "")
    }

    fun toJSON(): JSONObject {
        val jso = JSONObject()
        jso.put(KEY_ID, id)
        jso.put(KEY_TITLE, title)
        jso.put(KEY_SUBTITLE, subtitle)
        return jso
    }

    companion object {
        private const val KEY_ID = "id"
        private const val KEY_TITLE = "title"
        private const val KEY_SUBTITLE = "subtitle"
    }
}
