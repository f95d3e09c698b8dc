/*
 * Describes one version of a language stage: ids for app and framework versions, a modified time,
 * a partial flag and two optional nested CCAPIDataAppVerDef objects. fromJSON runs the base-class
 * shallow pass first and then builds each nested def only when its key is present. toJSON writes a
 * nested def only when it is non-null.
 */
package com.velvetro.ccframework.ccapi.model.data

import com.velvetro.acframework.json.JsonableBase
import org.json.JSONObject

class CCAPIDataVerDef(jso: JSONObject) : JsonableBase() {

    companion object {
        private val PROP_APP_VER_DEF_IOS: String = "app_ver_ios_def"
        private val PROP_APP_VER_DEF_AND: String = "app_ver_and_def"
    }

    var id: Int = 0
    var app_ver_ios: Int = 0
    var app_ver_and: Int = 0
    var fw_ver_ios: String = ""
    var fw_ver_and: String = ""
    var modified: Long = 0
    var partial: Boolean = false

    var app_ver_ios_def: CCAPIDataAppVerDef? = null

    var app_ver_and_def: CCAPIDataAppVerDef? = null

    init {
        fromJSON(jso)
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)

            // One try covers both nested defs, so a non-object app_ver_and_def value throws before
            // app_ver_ios_def is read; a missing key keeps the current def.
            if (jso.has(PROP_APP_VER_DEF_AND)) {
                val jsonAppVersionDef: JSONObject = jso.getJSONObject(PROP_APP_VER_DEF_AND)
                app_ver_and_def = CCAPIDataAppVerDef(jsonAppVersionDef)
            }

            if (jso.has(PROP_APP_VER_DEF_IOS)) {
                val jsonAppVersionDef: JSONObject = jso.getJSONObject(PROP_APP_VER_DEF_IOS)
                app_ver_ios_def = CCAPIDataAppVerDef(jsonAppVersionDef)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun toJSON(): JSONObject {
        try {
            val jso = toJSONShallow()

            if (app_ver_and_def != null) {
                jso.put(PROP_APP_VER_DEF_AND, app_ver_and_def!!.toJSON())
            }

            if (app_ver_ios_def != null) {
                jso.put(PROP_APP_VER_DEF_IOS, app_ver_ios_def!!.toJSON())
            }

            return jso

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        // Empty object returned when serialisation throws.
        return JSONObject()
    }
}
