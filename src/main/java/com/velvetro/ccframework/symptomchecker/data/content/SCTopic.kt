/*
 * Builds a symptom-checker topic from the object under the "topic" key of a JSON document.
 * fromJSONShallow runs on that object first, and then nested objects and arrays are read into
 * typed members. The constructor runs the whole parse, so a topic is complete when it is returned.
 * Advice receives the pediatric flag and the content provider, and each disposition receives the
 * topic itself. Parse failures are caught and logged or printed, and are never thrown to the
 * caller.
 */
package com.velvetro.ccframework.symptomchecker.data.content

import android.util.Log
import com.velvetro.acframework.json.JsonableBase
import com.velvetro.ccframework.symptomchecker.SCContentProvider
import org.json.JSONException
import org.json.JSONObject

/**
 * cp is kept and handed to SCTopic_Advice, which uses it to look up dosages.
 */
class SCTopic(jso: JSONObject, val cp: SCContentProvider): JsonableBase() {
    companion object {
        protected const val PROP_DISPOSITIONS = "dispositions"
        protected const val PROP_BODY_AREAS = "bodyareas"
        protected const val PROP_IMAGES = "images"
        protected const val PROP_FIRST_AID = "firstaid"
        protected const val PROP_PEDIATRIC = "pediatric"
        protected const val PROP_ADVICE = "advice"
        protected const val PROP_DEFINITION = "definition"
        protected const val PROP_ALT_TOPICS = "alternatetopics"
        const val TAG = "SCTopic"
    }

    var id: String? = null
    var title: String? = null
    var copyright: String? = null
    var disclaimer: String? = null
    var gender: String? = null
    var background: String? = null
    var advice: SCTopic_Advice? = null
        private set
    var altTopic: SCTopic_AltTopic? = null
        private set
    var isPediatric: Boolean = false
    var definition: SCTopic_Def? = null
        private set
    /**
     * These lists are filled in JSON order. When a key is present, its list is cleared before
     * filling, so a second parse replaces entries rather than appending to them.
     */
    val dispositions: MutableList<SCTopic_Disposition> = arrayListOf()
    val bodyareas: MutableList<String> = arrayListOf()
    val firstAid: MutableList<SCTopic_FirstAid> = arrayListOf()
    val images: MutableList<SCTopic_Image> = arrayListOf()

    /**
     * This block must stay below the field declarations. Kotlin runs initializers and init blocks
     * in source order, so defaults declared later would overwrite the parsed values.
     */
    init {
        fromJSON(jso)
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            // getJSONObject throws when "topic" is missing; the outer catch then prints the stack
            // trace and every field keeps its default.
            val topicJso = jso.getJSONObject("topic")
            fromJSONShallow(topicJso)
            topicJso?.let {
                // The alternate topics, definition and advice objects are built outside the inner
                // try blocks, so a malformed one jumps to the outer catch and skips every key read
                // after it.
                if (it.has(PROP_ALT_TOPICS)) {
                    altTopic = SCTopic_AltTopic(it.getJSONObject(PROP_ALT_TOPICS))
                }
                if (it.has(PROP_DEFINITION)) {
                    definition = SCTopic_Def(it.getJSONObject(PROP_DEFINITION))
                }
                // The pediatric flag is read before advice because SCTopic_Advice takes
                // isPediatric in its constructor; reading it later would hand advice the default
                // false.
                if (it.has(PROP_PEDIATRIC))
                    isPediatric = it.getBoolean(PROP_PEDIATRIC)
                if (it.has(PROP_ADVICE)) {
                    advice = SCTopic_Advice(it.getJSONObject(PROP_ADVICE), isPediatric, cp)
                }
                if (it.has(PROP_BODY_AREAS)) {
                    // Each array has its own try, so a bad array stops only its own list; elements
                    // added before a failing element stay in the list.
                    try {
                        val ba = it.getJSONArray(PROP_BODY_AREAS)
                        bodyareas?.clear()
                        val len = ba.length()
                        if (len > 0) {
                            var j = 0
                            do {
                                bodyareas.add(ba.getString(j))
                                ++j
                            } while (j < len)
                        }
                    }
                    catch (e: JSONException) {
                        Log.e(TAG, "SCTopic " + e.message)
                    }
                }
                if (it.has(PROP_DISPOSITIONS)) {
                    try {
                        val dispos = it.getJSONArray(PROP_DISPOSITIONS)
                        dispositions?.clear()
                        val len = dispos.length()
                        if (len > 0) {
                            var j = 0
                            do {
                                // The topic passes itself while it is still parsing, so at this
                                // point firstAid and images are not filled yet.
                                dispositions.add(SCTopic_Disposition(dispos.getJSONObject(j), this))
                                ++j
                            } while (j < len)
                        }
                    }
                    catch (e: JSONException) {
                        Log.e(TAG, "SCTopic " + e.message)
                    }
                }
                if (it.has(PROP_FIRST_AID)) {
                    try {
                        val aids = it.getJSONArray(PROP_FIRST_AID)
                        firstAid?.clear()
                        val len = aids.length()
                        if (len > 0) {
                            var j = 0
                            do {
                                firstAid.add(SCTopic_FirstAid(aids.getJSONObject(j)))
                                ++j
                            } while (j < len)
                        }
                    }
                    catch (e: JSONException) {
                        Log.e(TAG, "SCTopic " + e.message)
                    }
                }
                if (it.has(PROP_IMAGES)) {
                    try {
                        val imgs = it.getJSONArray(PROP_IMAGES)
                        images?.clear()
                        val len = imgs.length()
                        if (len > 0) {
                            var j = 0
                            do {
                                images.add(SCTopic_Image(imgs.getJSONObject(j)))
                                ++j
                            } while (j < len)
                        }
                    }
                    catch (e: JSONException) {
                        Log.e(TAG, "SCTopic " + e.message)
                    }
                }
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
