package com.velvetro.acframework.json

import org.json.JSONObject

/**
 * An object that writes itself to, and reads itself from, a JSON object.
 */
interface Jsonable {
    fun toJSON(): JSONObject
    fun fromJSON(jso: JSONObject)
}
