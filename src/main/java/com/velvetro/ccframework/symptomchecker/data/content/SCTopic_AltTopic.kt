/*
 * Reads an alternate-topics block: fromJSONShallow runs on the object, then each element of the
 * "alternatetopic" array becomes an SCTopic_AltTopic_Alternate in altTopics, in array order.
 */
package com.velvetro.ccframework.symptomchecker.data.content

import com.velvetro.acframework.json.JsonableBase
import org.json.JSONObject

class SCTopic_AltTopic(jso: JSONObject): JsonableBase() {
    companion object {
        protected const val PROP_ALT_TOPICS = "alternatetopic"
    }

    var header: String? = null
    val altTopics: MutableList<SCTopic_AltTopic_Alternate> = arrayListOf()

    init {
        fromJSON(jso)
    }

    override fun fromJSON(jso: JSONObject) {
        try {
           fromJSONShallow(jso)
            jso?.let {
                if (it.has(PROP_ALT_TOPICS)) {
                    // A single try covers the whole parse, so a bad element stops the loop and
                    // keeps only the alternates added before it. An empty array leaves the list
                    // empty.
                    val sAltTopics = it.getJSONArray(PROP_ALT_TOPICS)
                    altTopics?.clear()
                    var len = sAltTopics.length()
                    if (len > 0) {
                        var i = 0
                        do {
                            val alternateJso = sAltTopics.getJSONObject(i)
                            altTopics.add(SCTopic_AltTopic_Alternate(alternateJso))
                            ++i
                        } while(i < len)
                    }
                }
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
