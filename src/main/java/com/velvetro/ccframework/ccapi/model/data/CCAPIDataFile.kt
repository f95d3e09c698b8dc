package com.velvetro.ccframework.ccapi.model.data

import com.velvetro.acframework.json.JsonableBase

import org.json.JSONObject

/**
 * One file entry of the content manifest. No field of it is read, so the entry is kept as the
 * JSON it came from and given back unchanged by toJSON.
 */
class CCAPIDataFile(private var jso: JSONObject) : JsonableBase() {

    override fun fromJSON(jso: JSONObject) {
        this.jso = jso
    }

    override fun toJSON(): JSONObject {
        return jso
    }
}
