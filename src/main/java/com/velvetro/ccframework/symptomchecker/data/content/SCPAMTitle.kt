/*
 * Parses a titled entry and its keyword list from JSON, and makes entries sortable by title.
 */
package com.velvetro.ccframework.symptomchecker.data.content

import com.velvetro.acframework.json.JsonableBase
import org.json.JSONObject

class SCPAMTitle(jso:JSONObject) : JsonableBase(),
    Comparable<Any> {

    public var id : String? = null
    public var title : String? = null
    public var system : String? = null
    public var category : String? = null

    public val keywords : MutableList<String> = ArrayList()

    init {
        fromJSON(jso)
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            super.fromJSONShallow(jso)

            if (jso.has(PROP_KEYWORDS)) {
                var kwd = jso.getJSONArray(PROP_KEYWORDS)

                // A missing keywords key leaves the list as it was.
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

        protected const val PROP_KEYWORDS = "keywords"
    }

    /**
     * Compares titles with String.compareTo, so case matters and "Zinc" sorts before "acne". A
     * null title on either side, or an object of another type, counts as equal and returns 0.
     */
    override fun compareTo(other: Any) : Int {

        return if ((other is SCPAMTitle)) {
            other.title?.let {
                return title?.compareTo(other.title!!)?:0
            }?:0

        } else {
            0
        }
    }

}
