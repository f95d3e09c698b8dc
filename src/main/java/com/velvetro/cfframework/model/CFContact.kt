package com.velvetro.cfframework.model

import org.json.JSONObject

/**
 * One contact (provider) from the CF server, with the facilities where they see patients and
 * their "more info" entries (affiliations, schools, residency, accepted insurances and so on).
 */
class CFContact : CFContactBase {

    /** The offices of this contact. */
    var office_defs: List<CFFacility>? = null
    var info: List<Info>? = null

    constructor() : super()

    constructor(jso: JSONObject) : super(jso) {
        office_defs = jso.optJSONArray("office_defs")?.let { arr ->
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { CFFacility(it) }
        }
        info = jso.optJSONArray("info")?.let { arr ->
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { Info(it) }
        }
    }

    /**
     * One "more info" entry. type names the section, for example "Residency" or "Insurances
     * Accepted"; title and description are the entry's text.
     */
    class Info(jso: JSONObject) {
        val type: String? = CFContactBase.optStringOrNull(jso, "type")
        val title: String? = CFContactBase.optStringOrNull(jso, "title")
        val description: String? = CFContactBase.optStringOrNull(jso, "description")

        override fun toString(): String = "$type: $title $description"
    }
}
