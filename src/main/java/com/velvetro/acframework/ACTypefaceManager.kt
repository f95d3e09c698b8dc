package com.velvetro.acframework

import android.content.Context
import android.graphics.Typeface
import android.util.Log

/**
 * Class to handle typefaces to be loaded and used
 */
class ACTypefaceManager constructor(private val ctx: Context) {
    /**
     * The asset is loaded once, when the typeface is created. If createFromAsset throws for a
     * missing bundled font, the manager cannot be constructed.
     */
    inner class ACTypeface(val fontFile: String, ctx: Context) {
        val typeface: Typeface = Typeface.createFromAsset(ctx.assets, fontFile)
    }

    /**
     * Capacity matches the three fonts registered in init.
     */
    private val fonts: HashMap<String, ACTypeface> = HashMap(3)

    init {
        this.fonts[TYPEFACE_FONTAWESOME] = ACTypeface(FONTS_DIR + FONTAWESOME_FONTFILE, this.ctx)
        this.fonts[TYPEFACE_IONICONS] = ACTypeface(FONTS_DIR + IONICONS_FONTFILE, this.ctx)
        this.fonts[TYPEFACE_AC_MEDICAL_FONT] = ACTypeface(FONTS_DIR + ACMEDICAL_FONTFILE, this.ctx)
    }

    /**
     * Returns a Typeface object specified by the name (first argument),
     * if the name does not exist in the map, then "FontAwesome.otf"
     * will be returned to avoid the system crashing.
     * @param fontName The name of the typeface key to get
     */
    fun getTypefaceSafe(fontName: String?): Typeface {
        // An unknown or null name loads a new FontAwesome typeface on every call, without caching
        // it.
        return fonts[fontName]?.typeface ?:
            return Typeface.createFromAsset(ctx.assets, FONTS_DIR + FONTAWESOME_FONTFILE)
    }

    /**
     * Returns the full asset path including FONTS_DIR, or null for an unregistered name.
     */
    fun getFontPath(fontName: String): String? {
        return fonts[fontName]?.fontFile
    }

    /**
     * Returns a Typeface object specified by the name (first argument),
     * @param fontName The name of the typeface key to get
     */
    fun getTypefaceByName(fontName: String): Typeface? {
        return fonts[fontName]?.typeface
    }

    /**
     * Returns a Typeface object specified by the asset file path of the font
     * @param fontFilePath The path of the font file
     */
    fun getTypefaceByFilePath(fontFilePath: String): Typeface? {
        // The path is relative to the assets root, not FONTS_DIR. Load failures are logged and
        // return null instead of throwing.
        var typeface: Typeface? = null
        try {
            typeface = Typeface.createFromAsset(ctx.assets, fontFilePath)
        } catch (e: Exception) {
            Log.e(TAG, "Loading font: $fontFilePath ${e.message}")
            e.printStackTrace()
        }

        return typeface
    }

    companion object {
        private const val TAG = "ACTypefaceManager"
        private const val FONTS_DIR = "config/font/"
        private const val FONTAWESOME_FONTFILE = "FontAwesome.otf"
        private const val IONICONS_FONTFILE = "ionicons.ttf"
        private const val ACMEDICAL_FONTFILE = "ac-medical-font.ttf"

        const val TYPEFACE_FONTAWESOME = "fontawesome"
        const val TYPEFACE_IONICONS = "ionicons"
        const val TYPEFACE_AC_MEDICAL_FONT = "ac-medical-font"
    }
}
