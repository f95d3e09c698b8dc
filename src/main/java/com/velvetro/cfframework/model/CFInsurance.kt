package com.velvetro.cfframework.model

import org.json.JSONObject

/**
 * An insurance plan that providers can be filtered by. id 0 means no filter, and the empty plan
 * shows as blank.
 */
class CFInsurance() {
    var id: Long = 0
    var code: String? = null
    var name: String? = null

    constructor(jso: JSONObject) : this() {
        id = jso.optLong("id", 0L)
        code = CFContactBase.optStringOrNull(jso, "code")
        name = CFContactBase.optStringOrNull(jso, "name") ?: CFContactBase.optStringOrNull(jso, "title")
    }

    /** The display name, or the code when there is no name. */
    override fun toString(): String = name ?: code ?: ""
}
