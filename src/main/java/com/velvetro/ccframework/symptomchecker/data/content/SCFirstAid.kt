/*
 * Reads a first aid entry from JSON. fromJSONShallow runs first, then the keyword list and the
 * life-threatening flag are read, and any parse error is printed and swallowed.
 */
package com.velvetro.ccframework.symptomchecker.data.content

import com.velvetro.acframework.json.JsonableBase
import org.json.JSONObject

class SCFirstAid(jso:JSONObject) : JsonableBase() {

    public var id : String? = null
    public var title : String? = null
    public var thumbref : String? = null
    public var isLifethreatening : Boolean = false

    public val keywords : MutableList<String> = ArrayList()

    init {
        fromJSON(jso)
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            super.fromJSONShallow(jso)

            if (jso.has(PROP_KEYWORDS)) {
                var kwd = jso.getJSONArray(PROP_KEYWORDS)

                // The list is replaced only when keywords is present; otherwise it keeps its
                // current contents, which are empty for a new instance.
                keywords.clear()
                for (i in 0 until kwd.length()) {
                    val kw = kwd.getString(i)
                    keywords.add(kw)
                }
            }

            if (jso.has(PROP_LIFE_THREATENING)) {
                // Stays false when the key is absent. A non-boolean value throws, leaving the flag
                // false after the keywords were read.
                this.isLifethreatening = jso.getBoolean(PROP_LIFE_THREATENING)
            }
        }
        catch (e : Exception) {
            e.printStackTrace()
        }
    }

    companion object {

        protected const val PROP_LIFE_THREATENING = "lifethreatening"
        protected const val PROP_KEYWORDS = "keywords"
    }
}
