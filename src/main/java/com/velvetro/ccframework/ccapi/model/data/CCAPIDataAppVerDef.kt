package com.velvetro.ccframework.ccapi.model.data

import com.velvetro.acframework.json.JsonIgnore
import com.velvetro.acframework.json.JsonableBase

import org.json.JSONObject

/**
 * A native app version, such as the minimum Android app a content version needs or the app
 * version live in the store.
 */
class CCAPIDataAppVerDef(jso: JSONObject) : JsonableBase() {
    var id: Int = 0
    var major: Int = 0
    var minor: Int = 0
    var rev: Int = 0

    /**
     * The version as "major.minor.rev", the form CCNumberUtil.versionCompare compares with the
     * host's versionName.
     */
    val versionString: String
        @JsonIgnore get() = "$major.$minor.$rev"

    init {
        fromJSON(jso)
    }
}
