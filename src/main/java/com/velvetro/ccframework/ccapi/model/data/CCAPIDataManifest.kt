/*
 * Holds five lists of CCAPIDataFile entries (img, menu, view, onboard, onboardGroup), each read
 * from and written to a JSON array under the key of the same name. The constructor calls fromJSON,
 * which runs the base-class shallow pass and then parses the arrays in that fixed order, building
 * one CCAPIDataFile per element. toJSON runs the shallow base serialisation and then always writes
 * all five arrays, so an empty list comes out as an empty array rather than a missing key.
 */
package com.velvetro.ccframework.ccapi.model.data

import com.velvetro.acframework.json.JsonableBase
import org.json.JSONArray
import org.json.JSONObject

class CCAPIDataManifest(jso: JSONObject) : JsonableBase() {

    companion object {
        private const val TAG: String = "CCAPIDataManifest"
        private val PROP_IMG: String = "img"
        private val PROP_MENU: String = "menu"
        private val PROP_VIEW: String = "view"
        private val PROP_ONBOARD: String = "onboard"
        private val PROP_ONBOARD_GROUP: String = "onboardGroup"
    }

    /**
     * Each list is replaced wholesale when its key appears in the input and left untouched when
     * the key is absent.
     */
    var img = mutableListOf<CCAPIDataFile>()

    var menu = mutableListOf<CCAPIDataFile>()

    var view = mutableListOf<CCAPIDataFile>()

    var onboard = mutableListOf<CCAPIDataFile>()

    var onboardGroup = mutableListOf<CCAPIDataFile>()

    init {
        fromJSON(jso);
    }

    override fun fromJSON(jso: JSONObject) {
        // A single try covers all five arrays: if an element is not a JSON object, the list being
        // filled keeps only the elements added before it, and the lists after it are not parsed at
        // all.
        try {
            fromJSONShallow(jso)
            if (jso.has(PROP_IMG)) {
                val jsonArray: JSONArray = jso.getJSONArray(PROP_IMG)
                // Cleared before filling so a second fromJSON call replaces rather than appends;
                // an empty array therefore leaves the list empty.
                img.clear()
                val len: Int = jsonArray.length()
                if (len > 0) {
                    for (i in 0 until len) {
                        val curFile: CCAPIDataFile = CCAPIDataFile(jsonArray.getJSONObject(i))
                        img.add(curFile)
                    }
                }
            }

            if (jso.has(PROP_MENU)) {
                val jsonArray: JSONArray = jso.getJSONArray(PROP_MENU)
                menu.clear()
                val len: Int = jsonArray.length()
                if (len > 0) {
                    for (i in 0 until len) {
                        val curFile: CCAPIDataFile = CCAPIDataFile(jsonArray.getJSONObject(i))
                        menu.add(curFile)
                    }
                }
            }

            if (jso.has(PROP_VIEW)) {
                val jsonArray: JSONArray = jso.getJSONArray(PROP_VIEW)
                view.clear()
                val len: Int = jsonArray.length()
                if (len > 0) {
                    for (i in 0 until len) {
                        val curFile: CCAPIDataFile = CCAPIDataFile(jsonArray.getJSONObject(i))
                        view.add(curFile)
                    }
                }
            }

            if (jso.has(PROP_ONBOARD)) {
                val jsonArray: JSONArray = jso.getJSONArray(PROP_ONBOARD)
                onboard.clear()
                val len: Int = jsonArray.length()
                if (len > 0) {
                    for (i in 0 until len) {
                        val curFile: CCAPIDataFile = CCAPIDataFile(jsonArray.getJSONObject(i))
                        onboard.add(curFile)
                    }
                }
            }

            if (jso.has(PROP_ONBOARD_GROUP)) {
                val jsonArray: JSONArray = jso.getJSONArray(PROP_ONBOARD_GROUP)
                onboardGroup.clear()
                val len: Int = jsonArray.length()
                if (len > 0) {
                    for (i in 0 until len) {
                        val curFile: CCAPIDataFile = CCAPIDataFile(jsonArray.getJSONObject(i))
                        onboardGroup.add(curFile)
                    }
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun toJSON(): JSONObject {
        try {
            val jso = toJSONShallow()

            // Fresh arrays are built on each call, so the returned object shares no arrays with
            // earlier results.
            val imgArray: JSONArray = JSONArray()
            val menuArray: JSONArray = JSONArray()
            val viewArray: JSONArray = JSONArray()
            val onboardArray: JSONArray = JSONArray()
            val onboardGroupArray: JSONArray = JSONArray()

            for (i in img) {
                imgArray.put(i.toJSON())
            }
            // Written even when the list is empty; reading this output back with fromJSON clears
            // the matching list.
            jso.put(PROP_IMG, imgArray)

            for (i in menu) {
                menuArray.put(i.toJSON())
            }
            jso.put(PROP_MENU, menuArray)

            for (i in view) {
                viewArray.put(i.toJSON())
            }
            jso.put(PROP_VIEW, viewArray)

            for (i in onboard) {
                onboardArray.put(i.toJSON())
            }
            jso.put(PROP_ONBOARD, onboardArray)

            for (i in onboardGroup) {
                onboardGroupArray.put(i.toJSON())
            }
            jso.put(PROP_ONBOARD_GROUP, onboardGroupArray)

            return jso
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        // Fallback when any element's toJSON or a put throws; the partly built object is
        // discarded.
        return JSONObject()
    }
}
