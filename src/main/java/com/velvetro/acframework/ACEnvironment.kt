/*
 * Holds the auth and API server bases plus a free-form additional JSON object, loaded from a named
 * file under the config directory through JsonableBase. fromJSON fills the fields shallowly and
 * then takes additional whole. A parse error is printed and can leave the fields partly set.
 */
package com.velvetro.acframework

import android.content.Context

import com.velvetro.acframework.json.JsonableBase

import org.json.JSONObject

class ACEnvironment : JsonableBase() {
    companion object {
        private val DIRECTORY = "config"
        protected val PROP_ADDITIONAL = "additional"
    }

    var authServerBase: String = ""
    var apiServerBase: String = ""
    var additional: JSONObject = JSONObject()

    /**
     * Returns this so that loading can be chained onto construction.
     */
    fun load(ctx: Context, filename: String): ACEnvironment {
        //Return this environment after loading
        load(ctx, DIRECTORY, filename)
        return this
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)

            // Without the key, additional keeps its empty default object.
            if (jso.has(PROP_ADDITIONAL)) {
                additional = jso.getJSONObject(PROP_ADDITIONAL)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
