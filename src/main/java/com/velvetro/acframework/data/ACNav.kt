/*
 * Holds a navigation configuration and converts it to and from JSON. It keeps the cells inherited
 * from ACCellsBase, a logo, a background colour, a footer logo and a separate list of footer
 * action elements. fromJSON runs the base parse, then reads the plain fields, then rebuilds the
 * footer list; toJSON follows the same order. load and save keep the data in a file under the
 * "config" directory.
 */
package com.velvetro.acframework.data

import android.content.Context

import com.velvetro.acframework.ACHostActivity

import org.json.JSONArray
import org.json.JSONObject

class ACNav(host: ACHostActivity) : ACCellsBase(host) {
    var logo: String? = null
    var backgroundColor: String? = null

    private val footerCells = mutableListOf<ACActionElement>()
    var footerLogo: String? = null

    /**
     * Marks the cell at pos as selected and clears every other cell, so a pos outside 0..size-1
     * leaves no cell selected. Each cell is cast to ACActionElement, so any other cell type throws
     * ClassCastException here.
     */
    fun setSelectedPos(pos: Int) {
        val size = cells.size
        if (size > 0) {
            for (i in 0 until size) {
                (cells[i] as ACActionElement).isSelected = (i == pos)
            }
        }
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            super.fromJSON(jso)
            fromJSONShallow(jso)
            if (jso.has(PROP_FOOTER_CELLS)) {
                val jsa = jso.getJSONArray(PROP_FOOTER_CELLS)
                // The footer list is cleared only when the key is present, so JSON without
                // "footerCells" keeps the footer cells already held.
                footerCells.clear()
                for (i in 0 until jsa.length()) {
                    val action = ACActionElement(host).also {
                        it.fromJSON(jsa.getJSONObject(i))
                    }
                    footerCells.add(action)
                }
            }
        } catch (e: Exception) {
            // Any parse failure is only printed, which can leave the object partly filled from the
            // JSON.
            e.printStackTrace()
        }
    }

    override fun toJSON(): JSONObject {
        val jso = super.toJSON()
        try {
            // The plain fields and the footer cells join the cells that super.toJSON() built.
            toJSONShallow().let { shallow -> shallow.keys().forEach { jso.put(it, shallow.get(it)) } }
            jso.put(PROP_FOOTER_CELLS, JSONArray(footerCells.map { it.toJSON() }))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return jso
    }

    fun load(ctx: Context, fileName: String) {
        // Passes the fixed DIRECTORY to the base class's directory-aware load; save does the same.
        load(ctx, DIRECTORY, fileName)
    }

    fun save(ctx: Context, fileName: String) {
        save(ctx, DIRECTORY, fileName)
    }

    companion object {
        private val DIRECTORY = "config"

        protected val PROP_FOOTER_CELLS = "footerCells"
    }
}
