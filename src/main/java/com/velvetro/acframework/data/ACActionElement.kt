/*
 * Holds one selectable element made of an optional layout and an optional action, and converts it
 * to and from JSON. Reading fills the plain properties first, then builds fresh nested objects
 * only for the keys that are present. Writing adds the nested objects after the plain ones.
 * isSelected lives only at runtime and is kept out of the JSON.
 */
package com.velvetro.acframework.data

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.data.action.ACAction
import com.velvetro.acframework.json.JsonIgnore
import com.velvetro.acframework.json.JsonableBase

import org.json.JSONObject

class ACActionElement(val host:ACHostActivity): JsonableBase() {

    var layout:ACElementLayout? = null
    var action:ACAction? = null
    var id:String? = null

    /**
     * Uses the action's subclassAction when there is one, or else a new ACAction on the host
     * passed in here.
     */
    fun getAction(host: ACHostActivity) = action?.subclassAction ?: ACAction(host)

    @get:JsonIgnore @set:JsonIgnore
    var isSelected = false

    // ---------------------------------------------------------------------------------------------
    override fun fromJSON(jso: JSONObject) {
        try {
            // read the normal props
            fromJSONShallow(jso)
            if (jso.has(PROP_LAYOUT))
            {
                layout = ACElementLayout()
                layout!!.fromJSON(jso.getJSONObject(PROP_LAYOUT))
            }

            if (jso.has(PROP_ACTION))
            {
                action = ACAction(host)
                action?.fromJSON(jso.getJSONObject(PROP_ACTION))
            }
        } catch (ex: Exception) {
            // A failure is only printed, so fields read before it stay set and later ones keep
            // their old values.
            ex.printStackTrace()
        }
    }

    override fun toJSON(): JSONObject {
        try {
            val jso = toJSONShallow()

            layout?.apply { jso.put(PROP_LAYOUT, this.toJSON()) }

            action?.apply { jso.put(PROP_ACTION, this.toJSON()) }

            return jso
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        // Callers get an empty object, not an exception, when writing fails.
        return JSONObject()
    }

    companion object {
        private val PROP_LAYOUT = "layout"
        private val PROP_ACTION = "action"
    }
}
