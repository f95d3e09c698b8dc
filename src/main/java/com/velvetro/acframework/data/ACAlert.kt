/*
 * Holds an alert's title, message, style, timeout, icon and buttons, filled from JSON. After
 * super.fromJSON runs, each entry of the buttons array becomes an ACActionElement bound to this
 * alert's host.
 */
package com.velvetro.acframework.data

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.json.JsonableBase

import org.json.JSONObject

open class ACAlert(val host: ACHostActivity) : JsonableBase(){

    var timeout:Long = 0
    var title = ""
    var message = ""
    open val buttons = mutableListOf<ACActionElement>()
    var style = ""
    var cancel_button_title = "Cancel"
    var icon = ""


    // -------------------------------------------------------------------------------------------------
    override fun fromJSON(jso: JSONObject)
    {
        super.fromJSON(jso)

        if (jso.has(PROP_BUTTONS))
        {
            val jsoButtons = jso.getJSONArray(PROP_BUTTONS)

            // The list is replaced only when the key is present, so earlier buttons are kept
            // otherwise. An entry that is not an object throws JSONException, which is not caught
            // here.
            buttons.clear()
            for (i in 0 until jsoButtons.length()) {
                val button = ACActionElement(host)
                val jsoB = jsoButtons.getJSONObject(i)
                button.fromJSON(jsoB)
                buttons.add(button)
            }
        }
    }

    companion object {
        const val TAG = "ACAlert"
        const val PROP_BUTTONS = "buttons"
    }
}
