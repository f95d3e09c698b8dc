/*
 * Parses a dosage entry and splits its title into generic and brand names. It also sets an order
 * value from the title prefix. getNameBrandList later splits the brand part at its first comma.
 */
package com.velvetro.ccframework.symptomchecker.data.content

import com.velvetro.acframework.json.JsonableBase
import org.json.JSONObject

class SCDosage(jso: JSONObject) : JsonableBase() {

     var ga_title: String? = null
     /**
      * Titles starting with Aceta get 0 and titles starting with Ibup get 1; all others keep 2.
      */
     var order:Int = 2
     var id : String? = null
     var shortTitle: String = ""
     var nameGeneric: String = ""
     var nameBrand: String = ""
     var gaLongTitle: String = ""
     var longTitle: String = ""
     var text: String? = null
     var author: String? = null
     var title: String? = null
     var copyright: String? = null

    init {
        fromJSON(jso)
    }

    fun getNameBrandList() : ArrayList<String>? {
         val retVal : ArrayList<String>?
         var i = 0

        if (this.nameBrand == "") {
            return null
        } else {
            retVal = ArrayList()
            // Yields at most two items. "A, B, C" gives "A" and "B, C", because the second part
            // starts two characters past the first comma. A comma at index 0 is not treated as a
            // split point.
            if (this.nameBrand.indexOf(",") > 0) {
                i = this.nameBrand.indexOf(",")
                retVal.add(0,this.nameBrand.substring(0,i))
                i = this.nameBrand.indexOf(",") + 2
                retVal.add(1,this.nameBrand.substring(i))
            } else {
                retVal.add(0,this.nameBrand)
            }
        }
        return retVal
    }

    override fun fromJSON(jso: JSONObject) {

        try {

            var iStart = 0
            var iEnd = 0
            var x = 0


            fromJSONShallow(jso)

            // a title of the form "Generic (Brand)" is split into its names
            title?.let {
                x = title!!.indexOf(" (")

                if (x > 0) {
                    // For "Foo (Bar)", x is 3 and iEnd is 8, which gives "Foo" and "Bar". With no
                    // closing parenthesis, iEnd is -1 and substring throws, so nameBrand and
                    // shortTitle keep their empty defaults.
                    iEnd = title!!.indexOf(")")
                    nameGeneric = title!!.substring(iStart, x)
                    nameBrand = title!!.substring(x + 2, iEnd)
                    shortTitle = nameGeneric
                } else {
                    nameGeneric = title!!
                    shortTitle = title!!
                }

                if (title!!.startsWith("Aceta")) {
                    order = 0
                } else if (title!!.startsWith("Ibup")) {
                    order = 1
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

}
