/*
 * Builds a body area from a JSON object and tells whether it applies to children, adults or both.
 * The constructor runs fromJSON at once, which reads order, id and age after fromJSONShallow and
 * derives the image name from the id. Any parse error is printed and swallowed, so a bad object
 * yields a partly filled instance. toJSON adds order and age to the shallow output and returns an
 * empty object if that fails.
 */
package com.velvetro.ccframework.symptomchecker.data.content

import com.velvetro.acframework.json.JsonableBase
import org.json.JSONObject

class SCBodyArea(jso:JSONObject) : JsonableBase() {

    /**
     * These fields stay declared above the init block so their initializers run before fromJSON
     * fills them; moved below it, they would reset the parsed values.
     */
    public var order : Int = 0
    /**
     * Stays BOTH unless the age value is child or adult, in any letter case.
     */
    public var age : BodyAreaAge = BodyAreaAge.BOTH
    public var id : String? = null
    public var title : String? = null
    public var imgName : String? = null

    init {
        fromJSON(jso)
    }

    fun showForPeds() : Boolean {
        return this.age == BodyAreaAge.CHILD || this.age == BodyAreaAge.BOTH
    }

    fun showForAdults(): Boolean {
        return this.age == BodyAreaAge.ADULT || this.age == BodyAreaAge.BOTH
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)

            if (jso.has(PROP_ORDER)) {
                order = jso.getInt(PROP_ORDER)
            }


            if (jso.has(PROP_ID)) {
                // image name is "ba_" plus the id, cut at the first space
                imgName = "ba_" + jso.getString(PROP_ID)

                var x = imgName!!.indexOf(' ')
                // Because the name starts with "ba_", any space sits at index 3 or later, so the
                // check always passes when a space exists: id "knee left" gives "ba_knee".
                if (x > 0) {
                    imgName = imgName!!.substring(0, x)
                }

            }

            if (jso.has(PROP_AGE)) {
                if ("child".equals(jso.getString(PROP_AGE), ignoreCase = true)) {
                    age = BodyAreaAge.CHILD
                } else if ("adult".equals(
                        jso.getString(PROP_AGE),
                        ignoreCase = true
                    )
                ) {
                    age = BodyAreaAge.ADULT
                }
            }

        }
        catch (e : Exception) {
            e.printStackTrace()
        }
    }

    override fun toJSON(): JSONObject {
        try {
            var jso = super.toJSONShallow()

            jso.put(PROP_ORDER,order)
            jso.put(PROP_AGE,age)

            return jso
        }
        catch (e : Exception) {
            e.printStackTrace()
        }
        return JSONObject()
    }

companion object {
    protected const val PROP_ORDER = "order"
    protected const val PROP_TITLE = "title"
    protected const val PROP_AGE = "age"
    protected const val PROP_ID = "id"
}

    public enum class BodyAreaAge {
        CHILD,
        ADULT,
        BOTH
    }
}
