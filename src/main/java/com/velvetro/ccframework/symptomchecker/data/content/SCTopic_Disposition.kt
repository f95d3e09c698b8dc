/*
 * Parses one disposition of a symptom topic from JSON: an integer level that the JSON holds as a
 * string, and a list of SCTopic_Disposition_Q built from the "questions" array, each given this
 * disposition as its parent. The init block runs after the property initializers and stores the
 * parent topic before calling fromJSON, so the list exists and topic is set when the questions are
 * built. Questions are found by position through get, or by id through getById, which scans the
 * list in order.
 */
package com.velvetro.ccframework.symptomchecker.data.content

import com.velvetro.acframework.json.JsonableBase

import java.util.ArrayList

import org.json.JSONObject

class SCTopic_Disposition(jso: JSONObject, topic: SCTopic) : JsonableBase() {
    //properties
    val questions: MutableList<SCTopic_Disposition_Q> = ArrayList()
    var text = ""

    var level = 0
        private set //can be read by the declaring and using classes, but set by declaring class only

    //subObjects
    val topic: SCTopic

    operator fun get(index: Int): SCTopic_Disposition_Q {
        return questions[index]
    }

    /**
     * Returns the first question whose id equals the argument, or null when none matches, so with
     * duplicate ids the one at the lowest index wins.
     */
    fun getById(id: String): SCTopic_Disposition_Q? {
        for (i in 0 until size()) {
            if (get(i).id == id)
                return get(i)
        }
        return null
    }

    /**
     * Any exception, such as a level of "abc" failing toInt, is caught and printed; in that case
     * the questions array is never read and the earlier values stay as they were.
     */
    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)
            if (jso.has(PROP_LEVEL))
                // A level of "95" becomes 95, equal to LEVEL_GOTO_ER; with no level key the value
                // stays 0 on first parse.
                level = jso.getString(PROP_LEVEL).toInt()

            //get subobjects
            //questions
            if (jso.has(PROP_QUESTIONS)) {
                val jarr = jso.getJSONArray(PROP_QUESTIONS)
                // The list is cleared only when the key is present; if a later entry throws, the
                // questions added before it remain.
                questions.clear()
                var i = 0
                val sz = jarr.length()
                while (i < sz) {
                    val jobj = jarr.getJSONObject(i)
                    val question = SCTopic_Disposition_Q(jobj, this)
                    questions.add(question)
                    i++
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun size(): Int {
        return questions.size
    }

    /**
     * Level values are listed out of numeric order, for example 19 after 20 and 93 after 95.
     */
    companion object {
        //const values for level
        const val LEVEL_SELFCARE = 10
        const val LEVEL_CALL_DOCOFF = 20
        const val LEVEL_CALL_DENTOFF = 19
        const val LEVEL_CALL_POISON_CENTER = 85
        const val LEVEL_CALL_DOC24HR = 65
        const val LEVEL_CALL_DENT24HR = 64
        const val LEVEL_CALL_DENT_DOC = 89
        const val LEVEL_CALL_DR_NOW_OR_GOTO_ER = 90
        const val LEVEL_GOTO_LABOR_DELIVERY = 94
        const val LEVEL_GOTO_ER = 95
        const val LEVEL_CALL_ER_NOW = 93
        const val LEVEL_CALL911 = 100

        //JSON field names
        protected const val PROP_LEVEL = "level"
        protected const val PROP_QUESTIONS = "questions"
    }

    init {
        //get parent topic
        this.topic = topic
        fromJSON(jso)
    }
}
