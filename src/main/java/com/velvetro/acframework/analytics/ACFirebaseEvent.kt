/*
 * Holds an event name and a Bundle of string parameters, which can be filled from JSON: the
 * JSONObject constructor starts with an empty name and calls fromJSON, which runs fromJSONShallow
 * and then copies each name/value pair of the "bundle" array into the Bundle as strings.
 */
package com.velvetro.acframework.analytics

import android.os.Bundle
import com.velvetro.acframework.json.JsonableBase
import org.json.JSONObject

class ACFirebaseEvent( name: String ):JsonableBase() {
    companion object {
        val TAG = "ACFirebaseEvent"
        val PROP_BUNDLE = "bundle"
        val PROP_PARAMETER_NAME = "name"
        val PROP_PARAMETER_VALUE = "value"
    }
    var name: String = name
    var bundle: Bundle = Bundle()

    constructor( jso: JSONObject ): this("") {
        fromJSON(jso)
    }

    /**
     * Load our values from the given JSON Object.
     *
     * @param jso [JSONObject] that contains the values for this instance.
     */
    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)
            if (jso.has(PROP_BUNDLE)) {
                val jsb = jso.getJSONArray(PROP_BUNDLE)
                var i = 0
                val len = jsb.length()
                // The length check keeps the do-while from reading index 0 of an empty array.
                if (len > 0) {
                    do {
                        val paramName = jsb.getJSONObject(i).getString(PROP_PARAMETER_NAME)
                        val paramValue = jsb.getJSONObject(i).getString(PROP_PARAMETER_VALUE)
                        bundle.putString(paramName, paramValue)
                        i++
                    } while( i < len)
                }
            }
        }
        catch (e: Exception) {
            // Any failure ends the loop, but pairs already put into the bundle stay there.
            e.printStackTrace()
        }
    }
}
