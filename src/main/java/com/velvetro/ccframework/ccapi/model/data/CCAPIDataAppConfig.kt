package com.velvetro.ccframework.ccapi.model.data

import com.velvetro.acframework.json.JsonableBase

import org.json.JSONObject

/**
 * App settings of one content language, read from cc/<lang>/appConfig.json.
 */
class CCAPIDataAppConfig(jso: JSONObject) : JsonableBase() {
    /** "true" in any letter case shows the plain disclaimer instead of the initial one. */
    var omit_initial_disclaimer: String? = null
    var privacy_policy_url: String? = null

    init {
        fromJSON(jso)
    }
}
