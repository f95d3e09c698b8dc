package com.velvetro.cfframework.model

import org.json.JSONObject

/**
 * A specialty that providers can be filtered by. A blank code means no filter, and the empty
 * specialty shows as blank.
 */
class CFSpecialty() {
    var code: String = ""
    var name: String? = null

    constructor(jso: JSONObject) : this() {
        code = CFContactBase.optStringOrNull(jso, "code") ?: ""
        name = CFContactBase.optStringOrNull(jso, "name") ?: CFContactBase.optStringOrNull(jso, "title")
    }

    /** The display name, or the code when there is no name. */
    override fun toString(): String = name ?: code
}
