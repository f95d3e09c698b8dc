/*
 * Parses one onboarding page and decides which CCAPIElement it shows. When the data carries a
 * parentTilePointer key, the tile is first looked up in the host's navigation menu and the page
 * falls back to the embedded tileElement only if that lookup finds nothing. When the key is
 * absent, the embedded tileElement is used directly. The constructor caches navMenu from the host
 * before calling fromJSON, because the lookup reads that cached menu.
 */
package com.velvetro.ccframework.ccapi.model.view

import android.util.Log
import com.velvetro.acframework.json.JsonableBase
import com.velvetro.ccframework.CCHostActivity
import com.google.gson.Gson
import org.json.JSONObject

class CCModularOnboardingPage : JsonableBase {
    protected var ccHost:CCHostActivity
    protected var navMenu:CCAPIMenu? = null

    var message:String? = null
    var parentTilePointer:String? = null
    var tileElement:CCAPIElement? = null
    var title:String? = null

    companion object {
        private const val TAG = "CCModularOnboardingPage"

        const val PROP_PARENT_TILE_POINTER = "parentTilePointer"
        const val PROP_TILE_ELEMENT = "tileElement"
    }

    constructor(jso:JSONObject, ccHost:CCHostActivity) {
        this.ccHost = ccHost
        // This must happen before fromJSON below, otherwise fillTileFromParent would see a null
        // menu and always return false.
        this.navMenu = this.ccHost.navMenu

        this.fromJSON(jso)
    }

    override fun fromJSON(jso:JSONObject) {
        try {
            this.fromJSONShallow(jso)

            // The key's presence alone chooses the branch. The lookup compares against the
            // parentTilePointer property, so that property must already hold the pointer by this
            // point.
            if (jso.has(PROP_PARENT_TILE_POINTER)) {
                Log.e(TAG, "data has parentTilePointer")

                //look up the referenced tile in the nav menu
                val foundInMenu = fillTileFromParent()
                if (!foundInMenu) {
                    Log.e(TAG, "fillTileFromParent() failed")

                    //still didn't work? try and parse the actual tile embedded in the data
                    if (jso.has(PROP_TILE_ELEMENT)) {
                        Log.i(TAG, "data has tileElement")
                        val jsonTile = jso.getJSONObject(PROP_TILE_ELEMENT).toString()
                        // The org.json object is turned back into text so Gson can map it onto
                        // CCAPIElement.
                        this.tileElement = Gson().fromJson<CCAPIElement>(jsonTile, CCAPIElement::class.java)
                    }
                }
            } else if (jso.has(PROP_TILE_ELEMENT)) {
                Log.i(TAG, "data has tileElement")
                val jsonTile = jso.getJSONObject(PROP_TILE_ELEMENT).toString()
                this.tileElement = Gson().fromJson<CCAPIElement>(jsonTile, CCAPIElement::class.java)
            }
        } catch (e:Exception) {
            // A JSON error, such as tileElement not being an object, is only printed, and the page
            // keeps whatever fields were already set.
            e.printStackTrace()
        }
    }

    /**
     * The first tile in list order that has any value equal to the pointer wins. A null pointer
     * matches a value whose value is null, because Kotlin == treats two nulls as equal.
     */
    private fun fillTileFromParent():Boolean {
        // Only the first section's elements are searched. A null menu, null or empty sections or
        // null elements make the lookup return false.
        val arTiles:List<CCAPIElement>? = this.navMenu?.sections?.firstOrNull()?.elements
        if (arTiles != null) {
            for (tile in arTiles) {
                for (value in tile.values) {
                    if (value.value == this.parentTilePointer) {
                        this.tileElement = tile
                        return true
                    }
                }
            }
        }

        return false
    }
}
