/*
 * Stand-in for the HtmlSpanner library (net.nightwhistler.htmlspanner), which no package registry
 * serves. It has the one call the app uses, fromHtml(String), and hands it on to Android's own
 * HTML parsing (androidx.core.text.HtmlCompat).
 */
package net.nightwhistler.htmlspanner

import android.text.Spannable
import android.text.SpannableString

import androidx.core.text.HtmlCompat

class HtmlSpanner {

    /**
     * Parses the HTML into styled text. Null gives empty text.
     */
    fun fromHtml(html: String?): Spannable {
        return SpannableString(HtmlCompat.fromHtml(html ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY))
    }
}
