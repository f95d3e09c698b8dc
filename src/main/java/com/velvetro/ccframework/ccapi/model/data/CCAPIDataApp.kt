/*
 * Models an app record that is read from JSON in the constructor. fromJSONShallow from
 * JsonableBase runs first. Then the languages array becomes CCAPIDataLanguage objects and the
 * live_app_ver_and_def object becomes a CCAPIDataAppVerDef. toJSON writes the same shape back, and
 * findLanguage looks up a parsed language by its code.
 */
package com.velvetro.ccframework.ccapi.model.data

import android.util.Log

import com.velvetro.acframework.json.JsonableBase

import org.json.JSONArray
import org.json.JSONObject

class CCAPIDataApp(jso: JSONObject) : JsonableBase() {
    var active = false
    var client_id = 0
    var added: Long = 0
    var modified: Long = 0
    var modified_by = 0
    var url_scheme = ""
    var age_range = ""
    var icon = 0
    var support_email = ""
    var tags = "" //(string)
    var name = ""
    var org_code = ""
    var live_app_ver_and_id: String = ""

    /**
     * Stays an empty list when the JSON has no languages key.
     */
    var languages: MutableList<CCAPIDataLanguage> = ArrayList<CCAPIDataLanguage>()
    /**
     * Stays null unless the JSON held live_app_ver_and_def, and while null toJSON leaves that key
     * out.
     */
    var live_app_ver_and_def: CCAPIDataAppVerDef? = null


    init {
        fromJSON(jso)
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)

            // Each nested value is replaced only when its key exists, so parsing again from JSON
            // without it keeps the earlier value. If a language fails to parse, the catch keeps
            // the languages read so far and skips the version definition.
            if (jso.has(PROP_LANGUAGES)) {
                val jsonArray = jso.getJSONArray(PROP_LANGUAGES)
                languages = ArrayList()
                var i = 0
                val stop = jsonArray.length()
                while (i < stop) {
                    val languageJSO = jsonArray.getJSONObject(i)
                    val language = CCAPIDataLanguage(languageJSO)
                    languages.add(language)
                    i++
                }
            }
            if (jso.has(PROP_LIVE_APP_VER_DEF)) {
                val liveAppVerDefJSO = jso.getJSONObject(PROP_LIVE_APP_VER_DEF)
                live_app_ver_and_def = CCAPIDataAppVerDef(liveAppVerDefJSO)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun toJSON(): JSONObject {
        try {
            val jso = toJSONShallow()

            val stop = languages.size
            val ary = JSONArray()
            var i = 0
            while (i < stop) {
                val item = languages[i]
                ary.put(item.toJSON())
                i++
            }
            // The languages key is always written, as an empty array when the list is empty.
            jso.put(PROP_LANGUAGES, ary)

            if( live_app_ver_and_def != null ) {
                val live_app_ver_and_defO = live_app_ver_and_def?.toJSON()
                jso.put(PROP_LIVE_APP_VER_DEF, live_app_ver_and_defO)
            }
            return jso
        } catch (e: Exception) {
            e.printStackTrace()
            return JSONObject()
        }
    }




    /**
     * Returns the first language whose lang equals langCode ignoring case, so "EN" matches "en". A
     * null code or no match logs an error and returns null.
     */
    fun findLanguage(langCode: String?): CCAPIDataLanguage? {
        if (langCode != null) {
            for (language in languages) {
                if (langCode.equals(language.lang, ignoreCase = true)) {
                    return language
                }
            }
        }
        Log.e(TAG, "findLanguage():: unable to find language")
        return null
    }

    companion object {
        private const val TAG = "CCAPIDataApp"
        private const val PROP_LANGUAGES = "languages"
        private const val PROP_LIVE_APP_VER_DEF = "live_app_ver_and_def"
    }
}
