package com.velvetro.ccframework.ccapi.model.view

import com.velvetro.acframework.json.JsonableBase

/**
 * A named value of a menu element, such as {"name": "view", "type": "string", "value": "CCListMenu"}.
 * The value is always stored as text.
 */
class CCAPIValue : JsonableBase() {
    var name: String? = null
    var type: String? = null
    var value: String? = null

    fun asString(): String? {
        return value
    }

    /**
     * "true" in any letter case and "1" are true, any other text is false, and no value is null.
     */
    fun asBoolean(): Boolean? {
        val v = value ?: return null
        return v.equals("true", ignoreCase = true) || v == "1"
    }
}
