/*
 * Holds app-wide settings that are read from and written to "application.json" in the "config"
 * directory through the inherited load and save. fromJSON passes the object to the inherited
 * fromJSONShallow and then reads icon_fonts as a string list by itself. The navigation flags
 * compare navigationStyle with fixed style names.
 */
package com.velvetro.acframework.data

import android.content.Context
import com.velvetro.acframework.json.JsonableBase
import com.velvetro.acframework.json.getStringArray
import org.json.JSONObject

class ACApplicationDef : JsonableBase() {
    var urlScheme: String? = null
    var client_id: String? = null
    var gaPropertyId: String? = null
    var navigationStyle: String? = null
    var navigationResource: String? = null
    var icon_fonts: List<String>? = null

    /**
     * The comparisons ignore case, so "Drawer" also matches. All three flags are false when
     * navigationStyle is null or unknown, and at most one is true.
     */
    val isDrawer: Boolean
        get() = PROP_NAVSTYLE_DRAWER.equals(navigationStyle, ignoreCase = true)
    val isMainMenu: Boolean
        get() = PROP_NAVSTYLE_MAIN_MENU.equals(navigationStyle, ignoreCase = true)
    val isTabs: Boolean
        get() = PROP_NAVSTYLE_TABS.equals(navigationStyle, ignoreCase = true)


    /**
     * load and save use the same directory and file name, so a saved definition is what the next
     * load reads.
     */
    fun load(ctx: Context) {
        load(ctx, DIRECTORY, "application.json")
    }
    fun save(ctx: Context) {
        save(ctx, DIRECTORY, "application.json")
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)

            jso?.let {
                // When the key is absent, icon_fonts keeps its earlier value and is not reset to
                // null.
                if(it.has(PROP_ICON_FONTS)) {
                    icon_fonts = getStringArray(it, PROP_ICON_FONTS)
                }
            }
        }
        catch(e:Exception)
        {
            // Errors are printed and swallowed, so fields assigned before the failure stay set.
            e.printStackTrace()
        }
    }

    /**
     * icon_fonts is left out, and null fields print as "null".
     */
    override fun toString(): String {
        return "$urlScheme $client_id $gaPropertyId $navigationStyle $navigationResource"
    }

    companion object {
        val PROP_NAVSTYLE_TABS = "tabs"
        val PROP_NAVSTYLE_DRAWER = "drawer"
        val PROP_NAVSTYLE_MAIN_MENU = "main-menu"
        val PROP_ICON_FONTS = "icon_fonts"
        private val DIRECTORY = "config"
    }
}
