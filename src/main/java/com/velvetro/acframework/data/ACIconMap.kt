package com.velvetro.acframework.data

import android.content.Context
import android.util.Log

import androidx.core.text.HtmlCompat

import com.velvetro.acframework.asset.getFileJSON

import org.json.JSONObject

/**
 * Filename:    ACIconMap
 * Project:     ACFramework
 */

class ACIconMap(ctx: Context, fileName: String) {

    /**
     * This stays null if reading the file throws.
     */
    private var icons: JSONObject? = null

    init {
        try {
            icons = getFileJSON(ctx, DIRECTORY, fileName + JSON_EXT)
        } catch (e: Exception) {
            Log.e(TAG, "icon map " + fileName + " not found")
            e.printStackTrace()
        }
    }

    fun getIcon(iconName: String?): String? {
        try {
            // A map value such as "f015" becomes "&#xf015", which HtmlCompat reads as a
            // hexadecimal character reference. A name missing from a loaded map makes getString
            // throw, and the result is "".
            return HtmlCompat.fromHtml(codePrependGlobal + icons?.getString(iconName), HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    companion object {
        private const val codePrependGlobal = "&#x"
        private const val TAG = "ACIcon"

        private const val JSON_EXT = ".json"
        private const val DIRECTORY = "config/font"
    }
}
