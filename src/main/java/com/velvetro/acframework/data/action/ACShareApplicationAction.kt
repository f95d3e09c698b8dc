package com.velvetro.acframework.data.action

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.data.ACActionElement
import com.velvetro.acframework.fragment.ACShareSheet
import org.json.JSONArray
import org.json.JSONObject

/**
 * Action to trigger a shareApplication share sheet action.
 * This will fire a modal view sheet with the configured sharing methods.
 */
class ACShareApplicationAction constructor(host: ACHostActivity) : ACAction(host, ACTION_TYPE_SHARE_APPLICATION) {

    internal var methods: MutableList<ACActionElement>? = null

    /** See base doc for more details  */
    override fun fromJSON(jso: JSONObject) {
        try {
            // populate the base shared values
            super.fromJSON(jso)

            if (jso.has(PROP_SHARE_METHODS)) {
                val mArry: JSONArray = jso.getJSONArray(PROP_SHARE_METHODS)
                // Replaced on each call that has the key; without it the previous list is kept.
                methods = ArrayList(mArry.length())
                val elen = mArry.length()
                var s = 0
                // The do-while needs this guard; an empty array would otherwise read index 0 and
                // throw.
                if (elen > 0) {
                    do {
                        val el = ACActionElement(host)
                        // A non-object entry throws and is caught below; elements added before it
                        // stay, the rest are skipped.
                        val parms = mArry.getJSONObject(s)
                        el.fromJSON(parms)
                        methods?.add(el) // selectively add our action element data children to our action array
                        s++
                    } while (s < elen)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun getMethods(): List<ACActionElement>? {
        return methods
    }

    /** See base doc for more details  */
    override fun execute(): Boolean {
        val shareSheet = ACShareSheet()
        // The sheet keeps this action to read its methods.
        shareSheet.setShareAction(this)
        // The action type doubles as the fragment tag.
        shareSheet.show(host.supportFragmentManager, ACTION_TYPE_SHARE_APPLICATION)
        return true
    }

    companion object {
        protected const val PROP_SHARE_METHODS = "shareMethods"

        const val ACTION_TYPE_SHARE_APPLICATION = "shareApplication"
    }
}
