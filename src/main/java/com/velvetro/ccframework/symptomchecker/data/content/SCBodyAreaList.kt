/*
 * Holds the body areas read from the bodyareas array of a JSON object, in array order. toJSON
 * turns them back into JSON by calling each area's own toJSON.
 */
package com.velvetro.ccframework.symptomchecker.data.content

import com.velvetro.acframework.json.JsonableBase
import org.json.JSONArray
import org.json.JSONObject

class SCBodyAreaList
    (jso: JSONObject) : JsonableBase() {
    private val bodyAreas: MutableList<SCBodyArea> = ArrayList()

    init {
        fromJSON(jso)
    }

    // Returns null for an index outside 0 until size, so callers can loop up to size() without
    // range checks.
    operator fun get(pos: Int): SCBodyArea? {
        return if (pos < 0 || pos >= bodyAreas.size) {
            null
        } else bodyAreas[pos]
    }

    fun size(): Int {
        return bodyAreas.size
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            super.fromJSONShallow(jso)

            if (jso.has(PROP_BODYAREAS)) {
                val jsonArray = jso.getJSONArray(PROP_BODYAREAS)

                // The old list is cleared only when the key exists, so a missing key keeps earlier
                // entries. If an element is not an object, getJSONObject throws, and the list
                // keeps only the areas added before it.
                bodyAreas.clear()
                val jsonArraySize = jsonArray.length()
                for (index in 0 until jsonArraySize) {
                    val bodyArea =
                        SCBodyArea(jsonArray.getJSONObject(index))
                    bodyAreas.add(bodyArea)
                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    override fun toJSON(): JSONObject {
        return try {
            val jso = toJSONShallow()

            val jsonArray = JSONArray()
            for (bodyArea in bodyAreas) {
                jsonArray.put(bodyArea.toJSON())
            }

            jso.put(PROP_BODYAREAS, jsonArray)
            jso
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            JSONObject()
        }
    }

    companion object {
        protected const val PROP_BODYAREAS = "bodyareas"
    }
}
