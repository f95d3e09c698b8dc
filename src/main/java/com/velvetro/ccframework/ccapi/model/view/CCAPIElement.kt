/*
 * Describes one menu element, a button or a field, that is read from JSON and shown as a dynamic
 * menu row. fromJSON first calls the base class, then builds the nested icon, disclosure,
 * background image and value objects. Nested objects that are missing or fail to parse are
 * skipped. makeCCAction flattens the type, title and typed values into one JSON object and hands
 * it to a new CCAction. The row title is derived from the element's title.
 */
package com.velvetro.ccframework.ccapi.model.view

import com.velvetro.acframework.json.JsonIgnore
import com.velvetro.acframework.json.JsonableBase
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.action.CCAction
import com.velvetro.ccframework.adapter.cc.dmenu.DynamicMenuRow

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class CCAPIElement : JsonableBase(), DynamicMenuRow {

    var fg_color: String? = null
    var bg_color: String? = null
    var bg_img: Int = 0
    var bg_img_def: CCAPIImageDef? = null
    var title: String? = null
    var subtitle: String? = null
    var icon: CCAPIIconDef? = null
    var disclosure: CCAPIIconDef? = null
    var type: String? = null
    var style: String? = null
    /**
     * Name, type and value entries, read by getValueByName and makeCCAction.
     */
    var values: MutableList<CCAPIValue> = mutableListOf()

    @JsonIgnore
    override val rowType: DynamicMenuRow.RowType = DynamicMenuRow.RowType.ROW

    // Transient keeps Gson from writing the lazy delegate, whose lock refers back to itself.
    @JsonIgnore @delegate:Transient
    override val id: Long by lazy {
        (title?.hashCode() ?: 0).toLong()
    }

    @JsonIgnore
    override val rowTitle: String
        get() = title ?: ""

    override val rowTag = TAG_ROW

    override fun fromJSON(jso: JSONObject) {
        super.fromJSON(jso)
        // Each nested object is optional: getJSONObject throws when the key is absent or not an
        // object, and the catch leaves that property unchanged.
        jso.let { json ->
            try {
                val icon = CCAPIIconDef()
                icon.fromJSON(json.getJSONObject(PROP_ICON))
                this.icon = icon
            } catch (ignore: java.lang.Exception) {
            }

            try {
                val rightIcon = CCAPIIconDef()
                rightIcon.fromJSON(json.getJSONObject(PROP_DISCLOSURE))
                disclosure = rightIcon
            } catch (ignore: java.lang.Exception) {
            }

            try {
                val bgImgDef = CCAPIImageDef()
                bgImgDef.fromJSON(json.getJSONObject(PROP_BG_IMG_DEF))
                bg_img_def = bgImgDef
            } catch (ignore: java.lang.Exception) {
            }

            // Unlike the nested objects, values is required. getJSONArray throws out of fromJSON
            // when the key is missing, and because that happens before the clear, the old values
            // stay.
            val arr: JSONArray = json.getJSONArray(PROP_VALUES)
            values.clear()
            for (k in 0 until arr.length()) {
                // An entry that fails to parse is skipped, so the list can end up shorter than the
                // array.
                try {
                    val value = CCAPIValue()
                    value.fromJSON(arr.getJSONObject(k))
                    values.add(value)
                } catch (ignore: Exception) {
                }
            }
        }
    }

    fun makeCCAction(ccHost: CCHostActivity): CCAction {
        val jsonAction = JSONObject()
        try {
            jsonAction.put("type", type)
            jsonAction.put("title", title)
            // Only values typed "string" or "int" are copied, both as their raw value. A null name
            // stores under the empty key, and a later duplicate name overwrites an earlier one.
            // With org.json, putting a null value removes the key.
            for (value in values) {
                if (value.type == "string") {
                    jsonAction.put(value.name ?: "", value.value)
                }
                if (value.type == "int") {
                    jsonAction.put(value.name ?: "", value.value)
                }
            }
        } catch (ex: JSONException) {
            // Copying stops at the failing entry, but the action is still built from whatever was
            // put so far.
            ex.printStackTrace()
        }
        val cca = CCAction(ccHost)
        cca.fromJSON(jsonAction)
        return cca
    }

    /**
     * Returns the first value whose name equals the argument, or null if none does. A null
     * argument matches a value whose name is null.
     */
    fun getValueByName(name: String?): CCAPIValue? {
        for (value in values) {
            if (value.name == name) return value
        }
        return null
    }

    override fun toString(): String {
        // The labels "t" and "st" appear twice: first for title and subtitle, then for type and
        // style.
        return "t:" + title +
                ", st:" + subtitle +
                ", i:" + icon?.name +
                ", d:" + disclosure?.name +
                ", bg:" + bg_color +
                ", bgi:" + bg_img +
                ", t:" + type +
                ", st:" + style +
                ", " + values.joinToString(transform = { it.name + ":" + it.value })
    }

    companion object {

        const val TAG_ROW = "R"

        const val PROP_ICON = "icon"
        const val PROP_DISCLOSURE = "disclosure"
        const val PROP_BG_IMG_DEF = "bg_img_def"
        const val PROP_VALUES = "values"

    }

}
