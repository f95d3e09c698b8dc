/*
 * Reads a definition block: fromJSONShallow runs on the object, then each string of the "detail"
 * array is appended to details in order.
 */
package com.velvetro.ccframework.symptomchecker.data.content

import com.velvetro.acframework.json.JsonableBase
import org.json.JSONObject

class SCTopic_Def(jso: JSONObject): JsonableBase() {
    companion object {
        protected const val PROP_DETAIL = "detail"
    }

    var header: String? = null
    val details: MutableList<String> = arrayListOf()

    init {
        fromJSON(jso)
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso);
            jso?.let {
                if (it.has(PROP_DETAIL)) {
                    // An absent key leaves details as it was. A non-array value, or an element
                    // that getString rejects, ends parsing in the catch and keeps the strings
                    // added so far.
                    val sDetails = it.getJSONArray(PROP_DETAIL)
                    details.clear()
                    val len = sDetails.length()
                    if (len > 0) {
                        var i = 0
                        do {
                            details.add(sDetails.getString(i))
                            ++i
                        } while (i < len)
                    }
                }
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
