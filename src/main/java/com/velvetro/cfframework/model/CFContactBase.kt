package com.velvetro.cfframework.model

import java.util.Locale
import org.json.JSONObject

/**
 * The fields shared by the contacts (providers) and facilities (locations) that the CF server
 * returns. A JSON null or a missing key leaves a field null, never the text "null".
 */
open class CFContactBase {

    var id: Long = 0
    var title: String? = null
    var short_title: String? = null
    var subtitle: String? = null
    var image_url: String? = null
    /** The distance in miles from the searched location, as sent; null when no location was searched. */
    var distance: String? = null

    /**
     * The distance rounded to one decimal place for display, for example "2.36" gives "2.4". A
     * distance that is not a number is returned as it is.
     */
    val distance_fixed: String?
        get() {
            val d = distance?.trim()?.toDoubleOrNull() ?: return distance
            return String.format(Locale.US, "%.1f", d)
        }

    constructor()

    constructor(jso: JSONObject) {
        id = jso.optLong("id", 0L)
        title = optStringOrNull(jso, "title")
        short_title = optStringOrNull(jso, "short_title")
        subtitle = optStringOrNull(jso, "subtitle")
        image_url = optStringOrNull(jso, "image_url")
        distance = optStringOrNull(jso, "distance")
    }

    companion object {
        /**
         * The value of key as text, or null when the key is missing or holds JSON null. Numbers
         * come back in their JSON text form.
         */
        fun optStringOrNull(jso: JSONObject, key: String): String? {
            return if (jso.has(key) && !jso.isNull(key)) jso.optString(key) else null
        }
    }
}
