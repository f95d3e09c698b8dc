package com.velvetro.ccframework.ccapi.model.view

import android.content.Context
import android.graphics.Typeface

import com.velvetro.acframework.ACTypefaceManager
import com.velvetro.acframework.json.JsonIgnore
import com.velvetro.acframework.json.JsonableBase

/**
 * An icon glyph of a menu element: the glyph name (such as "fa-angle-right"), the icon font it
 * comes from and an optional "#RRGGBB" color.
 */
class CCAPIIconDef : JsonableBase() {
    var name: String? = null
    var font_name: String? = null
    var color: String? = null

    /**
     * The glyph map id of the font: 2000 fontawesome, 2001 ionicons, 2002 ac-medical-font. A
     * missing or unknown font falls back to 2000.
     */
    val iconset: Int
        @JsonIgnore get() = when {
            "ionicons".equals(font_name, ignoreCase = true) -> 2001
            "ac-medical-font".equals(font_name, ignoreCase = true) -> 2002
            else -> 2000
        }

    fun getTypeface(ctx: Context): Typeface = ACTypefaceManager(ctx).getTypefaceSafe(font_name)
}
