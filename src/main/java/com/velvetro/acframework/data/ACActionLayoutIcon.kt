/*
 * Describes an icon as a glyph character in a named icon font with an optional color, and converts
 * it to and from JSON. The color text is parsed as hex into colorInt, which HTMLColor turns into a
 * six-digit web color. The font name picks both an icon-set constant and a typeface. Parse
 * failures never throw out of these getters or out of the JSON methods.
 */
package com.velvetro.acframework.data

import android.content.Context
import android.graphics.Typeface
import android.util.Log

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.ACTypefaceManager
import com.velvetro.acframework.json.JsonIgnore
import com.velvetro.acframework.json.JsonableBase

import org.json.JSONObject

class ACActionLayoutIcon : JsonableBase() {

    var name:String? = null
    var character:String?= null
    var font:String?= null
    var color:String? = null

    val HTMLColor: String
        /**
         * Black and a missing color both give "#000000". An alpha byte is dropped.
         */
        @JsonIgnore get() {
            val s = Integer.toHexString(colorInt and 0xFFFFFF)
            return pad(s)
        }

    private fun pad(s: String): String {
        // s holds one to six hex digits, so the prefix index stays in 0..5. For example, colorInt
        // 0xFF8 gives "ff8", and zilch[3] turns it into "#000ff8".
        return zilch[6 - s.length] + s
    }

    val colorInt: Int
        @JsonIgnore get() {
            val color = color
            if (color.isNullOrEmpty()) return 0
            try {

                // Accepts a "0x" or "#" prefix or bare digits, so "#1a2b", "0x1a2b" and "1a2b" all
                // give 0x1A2B. Text that is not hex is logged and yields 0.
                val h = when {
                    color.startsWith("0x") -> color.substring(2)
                    color.startsWith("#") -> color.substring(1)
                    else -> color
                }
                return Integer.parseInt(h, 16)

            } catch (ex: Exception) {
                Log.e(TAG, "color:" + ex.message)
            }

            return 0
        }

    fun hasIcon() = !(name.isNullOrEmpty())

    fun hasCustomColor() = !color.isNullOrEmpty()

    val iconset:Int
        get()
        {
            // Font names match without regard to case, and a null or unknown font falls back to
            // Font Awesome.
            if ("fontawesome".equals(font, true)) return ACHostActivity.ICONSET_FONTAWESOME
            return when {
                "ionicons".equals(font, ignoreCase = true) -> ACHostActivity.ICONSET_IONICONS
                "ac-medical-font".equals(font, ignoreCase = true) -> ACHostActivity.ICONSET_ACMEDICALFONT
                else -> ACHostActivity.ICONSET_FONTAWESOME
            }
        }

    fun getTypeface(ctx: Context): Typeface = ACTypefaceManager(ctx).getTypefaceSafe(font)

    override fun fromJSON(jso: JSONObject) {
        try {

            fromJSONShallow(jso)

        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    override fun toJSON(): JSONObject {
        try {
            return toJSONShallow()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        return JSONObject()
    }

    companion object {

        private const val TAG = "ACActionLayoutIcon"
        private val zilch = arrayOf("#", "#0", "#00", "#000", "#0000", "#00000", "#000000")
    }
}
