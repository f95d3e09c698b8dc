package com.velvetro.ccframework.symptomchecker.data.content

import android.util.Log
import com.samskivert.mustache.Mustache
import com.velvetro.acframework.mustache.ACMustacheStyle
import com.velvetro.ccframework.CCHostActivity
import java.util.Locale

/**
 * Fills a body-map (homunculus) template for the device's screen shape and the app's colours.
 * The templates are mustache files: {{aspectRatio}} gives "short", "long" or "xlong" (for example
 * as a CSS class choosing the figure's size) and {{style.primaryColor}} and the other
 * ACMustacheStyle fields give the host's HTML colours.
 */
class SCHomunculus(deviceAspectRatio: CCHostActivity.CCAspectRatio, host: CCHostActivity) {
    companion object {
        private const val TAG = "SCHomunculus"
    }

    val aspectRatio: String = deviceAspectRatio.name.lowercase(Locale.US)
    val style: ACMustacheStyle = ACMustacheStyle(host)

    /**
     * Returns the filled page, or null when there is no template. A template that fails to compile
     * is returned as it is, so the page still shows.
     */
    fun stringReplace(template: String?): String? {
        if (template == null) {
            Log.e(TAG, "stringReplace(): no template")
            return null
        }
        return try {
            Mustache.compiler().defaultValue("").compile(template).execute(this)
        } catch (e: Exception) {
            Log.e(TAG, "stringReplace(): " + e.message)
            template
        }
    }
}
