/*
 * Keeps an ordered list of ACActionElement cells bound to one host activity. fromJSON builds one
 * element per entry of a "cells" JSON array, giving each element the host. toJSON writes the
 * elements back in list order. Callers can append with addCell, but only subclasses can replace
 * the list itself.
 */
package com.velvetro.acframework.data

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.json.JsonableBase
import org.json.JSONArray
import org.json.JSONObject

open class ACCellsBase(host:ACHostActivity) : JsonableBase() {

    protected var host: ACHostActivity = host
    var cells:MutableList<ACActionElement> = ArrayList()
        protected set


    override fun fromJSON(jso: JSONObject) {
        try {
            // With no "cells" key, the current cells are kept. Otherwise they are cleared and
            // rebuilt.
            if(jso?.has(PROP_CELLS) == true)
            {
                var jarray: JSONArray? = jso.getJSONArray(PROP_CELLS)
                // The list is cleared only after the array is found. If a later entry fails, the
                // exception ends the loop and the list keeps just the entries parsed before it.
                cells.clear()
                jarray?.let {
                    var len = it.length()
                    for(i:Int in 0 until len)
                    {
                        var e = ACActionElement(host)
                        val jsoelement = it.getJSONObject(i)
                        e.fromJSON(jsoelement)
                        this.cells.add(e)
                    }
                }

            }
        }
        catch(e:Exception)
        {
            e.printStackTrace()
        }
    }

    override fun toJSON(): JSONObject {

        val jso = JSONObject()
        val jarray: JSONArray? = JSONArray()
        try
        {
            for(e: ACActionElement in cells)
            {
                var ejso = e.toJSON()
                jarray?.put(ejso)
            }
            // If any element's toJSON throws, this put is skipped and the result has no "cells"
            // key at all.
            jso.put(PROP_CELLS, jarray)
        }
        catch(e:Exception)
        {
            e.printStackTrace()
        }
        return jso
    }

    fun get(pos: Int): ACActionElement? {
        // An out-of-range pos throws IndexOutOfBoundsException rather than returning null.
        return cells[pos]
    }
    fun addCell(ae:ACActionElement) {
        cells.add(ae)
    }

    companion object {
        protected val PROP_CELLS = "cells"
    }
}
