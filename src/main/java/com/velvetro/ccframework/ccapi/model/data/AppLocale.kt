package com.velvetro.ccframework.ccapi.model.data

import com.velvetro.acframework.json.JsonIgnore
import com.velvetro.acframework.json.JsonableBase

import java.util.Locale

import org.json.JSONObject

/**
 * One shipped locale from cc/locales_shipped.json: the CCAPI content folder, the symptom checker
 * content locale and version, and the keys and server used to fetch symptom checker updates.
 * Built from its JSON at construction; an empty object gives a locale with every field unset.
 */
class AppLocale(jso: JSONObject) : JsonableBase() {

    /** The CCAPI content folder, such as "en-US", under cc/ and config/onboarding/. */
    var ccapi_locale: String? = null
    var scapi_locale: String? = null
    var scapi_ver: String = ""
    var pub_key: String? = null
    var mac_key: String? = null
    var base_url: String? = null
    /** Timestamp of the symptom checker content last downloaded for this locale. */
    var timestamp: Long = 0

    /**
     * The Java locale of the content folder, recomputed on every read. An unset folder gives the
     * root locale, whose language and country are empty.
     */
    val cc_locale: Locale
        @JsonIgnore get() = localeFromString(ccapi_locale ?: "")

    /**
     * Must stay after the property declarations, or their initializers would reset the parsed
     * values.
     */
    init {
        fromJSON(jso)
    }
}

/**
 * Turns a locale code such as "en-US", "en_US" or "en" into a Locale. Language and country are
 * taken from the first two parts; anything after them is ignored.
 */
fun localeFromString(code: String): Locale {
    val parts = code.trim().split('-', '_')
    return when {
        parts.size >= 2 -> Locale(parts[0], parts[1])
        else -> Locale(parts[0])
    }
}
