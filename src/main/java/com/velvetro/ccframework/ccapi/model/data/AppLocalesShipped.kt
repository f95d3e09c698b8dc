/*
 * Holds a list of AppLocale entries that is filled from a JSON object when the class is built and
 * written back by toJSON. save and load pass the folder "cc" and the file name
 * locales_shipped.json to the storage inherited from JsonableBase. updateLocale swaps in a changed
 * entry, matched by its ccapi_locale.
 */
package com.velvetro.ccframework.ccapi.model.data

import com.velvetro.acframework.json.JsonableBase
import com.velvetro.ccframework.CCHostActivity

import org.json.JSONArray
import org.json.JSONObject

class AppLocalesShipped(jso: JSONObject) : JsonableBase() {
    var supported_locales: MutableList<AppLocale> = ArrayList()


    init {
        fromJSON(jso)
    }

    /**
     * Replaces the first entry with the same ccapi_locale and returns true. The new entry goes to
     * the end, so the order changes: updating en in [en, fr, de] gives [fr, de, en]. With no match
     * nothing is added and false is returned. The return right after the swap keeps the loop from
     * using the count taken before the list changed.
     */
    fun updateLocale( updatedLocale:AppLocale ) : Boolean {
        val count :Int = supported_locales.size
        var x :Int = 0
        while( x < count ) {
            if( updatedLocale.ccapi_locale == supported_locales[x].ccapi_locale) {
                supported_locales.removeAt(x)
                supported_locales.add(updatedLocale)
                return true
            }
            x++
        }
        return false
    }

    fun save(ccHost: CCHostActivity) {
        super.save(ccHost, "cc", "locales_shipped.json")
    }

    fun load(ccHost: CCHostActivity) {
        super.load(ccHost, "cc", "locales_shipped.json")
    }


    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)

            // The list is replaced only when the key is present, so a missing key keeps the
            // current entries. If an element fails to parse, the catch below leaves only the
            // entries read before it.
            if (jso.has(PROP_SUPPORTED_LOCALES)) {
                val jsonArray_supported_locales = jso.getJSONArray(PROP_SUPPORTED_LOCALES)
                supported_locales = ArrayList(jsonArray_supported_locales.length())
                var i = 0
                val stop = jsonArray_supported_locales.length()
                while (i < stop) {
                    val localeJSO = jsonArray_supported_locales.getJSONObject(i)
                    val locale = AppLocale(localeJSO)
                    supported_locales.add(locale)
                    i++
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun toJSON(): JSONObject {
        try {
            val jso = toJSONShallow()

            val jsonArray = JSONArray()
            for (item in supported_locales) {
                jsonArray.put(item.toJSON())
            }
            // The key is always written, as an empty array when there are no locales, and any
            // failure above yields an empty JSONObject instead of partial output.
            jso.put(PROP_SUPPORTED_LOCALES, jsonArray)
            return jso
        } catch (e: Exception) {
            e.printStackTrace()
            return JSONObject()
        }
    }



    companion object {
        val TAG = "AppLocalesShipped"

        // Keys  from JSON response from the API
        private const val PROP_SUPPORTED_LOCALES = "supported_locales"
    }
}
