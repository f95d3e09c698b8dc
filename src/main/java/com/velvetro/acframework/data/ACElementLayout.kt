/*
 * Holds the display fields of one element layout (texts, an image name, an icon background) plus
 * two nested ACActionLayoutIcon objects, icon and disclosure. fromJSON and toJSON leave the flat
 * fields to the base class's shallow methods and handle the two nested objects themselves.
 * setDisclosureInfo builds a disclosure in code and returns the layout so calls can be chained.
 */
package com.velvetro.acframework.data

import com.velvetro.acframework.json.JsonableBase

import org.json.JSONObject

/**
 * Filename:    ACElementLayout
 * Project:     ACFramework
 */

class ACElementLayout : JsonableBase() {

    var title: String? = null
    var subtitle: String? = null
    var icon: ACActionLayoutIcon? = null
    var image: String? = null
    var disclosure: ACActionLayoutIcon? = null
    var iconBackground: String? = null

    /**
     * Replaces any existing disclosure with a new icon and stores the four strings without
     * checking them.
     */
    fun setDisclosureInfo(fontName: String, iconName: String, iconChar: String, htmlColor: String): ACElementLayout {
        val disclosure = ACActionLayoutIcon()
        disclosure.font = fontName
        disclosure.name = iconName
        disclosure.character = iconChar
        disclosure.color = htmlColor
        this.disclosure = disclosure
        return this
    }


    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)
            // Each nested object is created only when its key is present, so a missing key leaves
            // the current value in place, which is null on a fresh layout.
            if (jso.has(PROP_ICON)) {
                val layoutIcon = ACActionLayoutIcon()
                icon = layoutIcon
                layoutIcon.fromJSON(jso.getJSONObject(PROP_ICON))
            }

            if (jso.has(PROP_DISCLOSURE)) {
                val layoutDisclosure = ACActionLayoutIcon()
                disclosure = layoutDisclosure
                layoutDisclosure.fromJSON(jso.getJSONObject(PROP_DISCLOSURE))
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun toJSON(): JSONObject {
        try {
            val jso:JSONObject = toJSONShallow()

            // org.json drops a key that is put with a null value, so a null icon or disclosure
            // writes no key at all.
            jso.put(PROP_ICON, icon?.toJSON())
            jso.put(PROP_DISCLOSURE, disclosure?.toJSON())
            return jso
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return JSONObject()
    }

    companion object {

        private const val PROP_ICON = "icon"
        private const val PROP_DISCLOSURE = "disclosure"
    }
}
