package com.velvetro.ccframework.ccapi.model.view

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.data.ACAlert
import org.json.JSONArray
import org.json.JSONObject

/**
 * The CCAPIAlert is a derived/revised subclass of ACAlert that adds support for alert button layouts.
 */
class CCAPIAlert(host: ACHostActivity): ACAlert(host) {

    val ccButtons = mutableListOf<CCAPIElement>()

    /**
     * Let the base class read the alert as usual, then also read the "buttons" array into a
     * separate list of custom button elements.
     */
    override fun fromJSON(jso: JSONObject) {
        super.fromJSON(jso)
        if (jso.has("buttons")) {
            val jsonArray: JSONArray = jso.getJSONArray("buttons")
            // The list is cleared only when "buttons" is present, so a payload without that key
            // keeps the buttons from an earlier call.
            ccButtons.clear()
            for (i in 0 until jsonArray.length()) {
                val ccButton = CCAPIElement()
                // A non-object entry throws JSONException, and buttons read before it stay in the
                // list.
                val jsonObject = jsonArray.getJSONObject(i)
                ccButton.fromJSON(jsonObject)
                ccButtons.add(ccButton)
            }
        }
    }
}
