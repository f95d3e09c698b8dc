/*
 * Builds an ordered list of SCCategory entries, either from a JSON array of category objects or
 * from the body areas that match an age group. It then offers lookup by position or by id.
 */
package com.velvetro.ccframework.symptomchecker.data.content

import org.json.JSONArray

class SCCategoryIndex {
    private val list : MutableList<SCCategory> = ArrayList()

    constructor(ary : JSONArray?) {
        if (ary != null) {
            list.clear()

            for (i in 0 until ary.length()) {
                // getString throws if an element lacks category or id, and this constructor does
                // not catch it.
                val title = ary.getJSONObject(i).getString("category")
                val order = i.toString()
                val id = ary.getJSONObject(i).getString("id")
                list.add(SCCategory(title,order,"",id))
            }
        }
    }

    constructor(isPeds : Boolean,lst : SCBodyAreaList?) {
        if (lst != null) {
            val len = lst.size()
            for (x in 0 until len) {
                val ba = lst.get(x)
                if (ba != null && (
                            (isPeds && ba.showForPeds()) ||
                            (!isPeds && ba.showForAdults()))) {
                    // With isPeds true, CHILD and BOTH areas are kept; with false, ADULT and BOTH
                    // are kept. Null fields become empty strings.
                    list.add(SCCategory(ba.title ?: "",ba.id ?: "",ba.imgName ?: ""))
                }
            }
        }
    }

    fun getStrings() : List<String>? {
        val strings = ArrayList<String>(list.size)
        for (x in list.indices) {
            strings.add(list[x].title)
        }
        return strings
    }

    fun getById(id : String) : SCCategory? {
        for (c in list) {
            if (c.id == id) {
                return c
            }
        }
        return null
    }

    fun size() : Int {
        return list.size
    }

    /**
     * Unlike getById, this throws for an index outside the list.
     */
    operator fun get (i : Int) : SCCategory {
        return list[i]
    }
}
