/*
 * Parses a topic title from JSON with its gender, special topic and pediatric flags, body area
 * strings and keywords. Each part is read only if its key is present. Any exception is printed and
 * stops parsing at that point, keeping what was already read.
 */
package com.velvetro.ccframework.symptomchecker.data.content

import com.velvetro.acframework.json.JsonableBase
import org.json.JSONObject

class SCTitle(jso:JSONObject) : JsonableBase() {

    public var id : String? = null
    public var title : String? = null
    public var gender : String? = null
    public var isSpecialtopic = false
    public var isPediatric = false

    public val bodyAreas : MutableList<String> = ArrayList()
    public val keywords : MutableList<String> = ArrayList()

    init {
        fromJSON(jso)
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            super.fromJSONShallow(jso)

            // gender is still null here unless fromJSONShallow set it, so an entry without a
            // gender gets "B". This line must run after the shallow read.
            gender = gender ?: "B"

            if (jso.has(PROP_SPECIAL_TOPIC)) {
                this.isSpecialtopic = jso.getBoolean(PROP_SPECIAL_TOPIC)
            }

            if (jso.has(PROP_PEDIATRIC)) {
                this.isPediatric = jso.getBoolean(PROP_PEDIATRIC)
            }

            // Both lists are cleared and refilled only when their key exists, in JSON array order.
            if (jso.has(PROP_BODY_AREAS)) {
                var jba = jso.getJSONArray(PROP_BODY_AREAS)

                bodyAreas.clear()
                for (i in 0 until jba.length()) {
                    val ba = jba.getString(i)
                    bodyAreas.add(ba)
                }
            }
            if (jso.has(PROP_KEYWORDS)) {
                var kwd = jso.getJSONArray(PROP_KEYWORDS)

                keywords.clear()
                for (i in 0 until kwd.length()) {
                    val kw = kwd.getString(i)
                    keywords.add(kw)
                }
            }

        }
        catch (e : Exception) {
            e.printStackTrace()
        }
    }

    companion object {

        protected const val PROP_SPECIAL_TOPIC = "specialtopic"
        protected const val PROP_PEDIATRIC = "pediatric"
        protected const val PROP_BODY_AREAS = "bodyareas"
        protected const val PROP_KEYWORDS = "keywords"
    }
}
