package com.velvetro.ccframework.mustache

import android.util.Log
import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.mustache.ACMustacheObj
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R

class SpecialTopicObj internal constructor(acHost: ACHostActivity, resource: String, type: String) :
        ACMustacheObj() {

    private var host: CCHostActivity? = acHost as? CCHostActivity
    private var hyperlinkText: String?
    var text: String? = null
    var title: String? = null
    var imageref: String? = null
    var copyright: String? = null

    init {
        hyperlinkText = host?.getString(R.string.stringbuilder_tap_to_enlarge)
        mustacheStyle = SpecialTopicStyle(host)
        when (type) {
            MUSTACHE_ST_TYPE_PAM -> {
                // Resource must be a decimal integer here, since Integer.parseInt throws
                // NumberFormatException otherwise and construction fails.
                val pamTopic = host?.scContentProvider?.getPAMTopic(Integer.parseInt(resource))
                text = pamTopic?.text
                title = pamTopic?.title
                // Each non-image branch sets imageref to an empty string, so the template gets no
                // image markup.
                imageref = ""
                copyright = pamTopic?.copyright
            }
            MUSTACHE_ST_TYPE_IMAGE -> {
                // A null image skips the whole branch, so every field, imageref included, stays
                // null.
                val image = host?.scContentProvider?.getImage(resource)
                if (image != null) {
                    text = image.text
                    title = image.title
                    if (image.imageref != null && !image.imageref!!.isEmpty()) {
                        // Thumbnail linking to the zoom view, followed by a tap-to-enlarge link
                        this.imageref =
                                ("<a href=\"zoom://" + image.id + "?" + host?.scContentProvider?.getLocalDrawableURL(image.imageref!!) + image.imageref + "\">"
                                        + "\n<img width=\"50%\" src=\"" + host?.scContentProvider?.getLocalDrawableURL(
                                        image.imageref!!
                                ) + image.imageref
                                        + "\" />"
                                        + "</a>"
                                        + "<p class=\"tap\"><a class=\"tap\" href=\"zoom://" + image.id + "?" + host?.scContentProvider?.getLocalDrawableURL(
                                        image.imageref!!
                                ) + image.imageref + "\">" + hyperlinkText + "</a></p>")
                    } else {
                        this.imageref = ""
                    }
                    copyright = image.copyright
                }
            }
            MUSTACHE_ST_TYPE_ST -> {
                Log.e(TAG, "resource:$resource")
                val specialTopic = host?.scContentProvider?.getSpecialTopic(resource)
                text = specialTopic?.text
                title = specialTopic?.title
                imageref = ""
                copyright = specialTopic?.copyright
            }
            MUSTACHE_ST_TYPE_DOSAGE -> {
                val dosage = host?.scContentProvider?.getDosage(resource)
                text = dosage?.text
                title = dosage?.title
                imageref = ""
                copyright = dosage?.copyright
            }
            MUSTACHE_ST_TYPE_CAUSES -> {
                val topic = host?.scContentProvider?.getTopic(resource)
                text = topic?.background
                title = ""
                imageref = ""
                copyright = ""
            }
        }
    }

    companion object {
        private const val TAG = "SpecialTopicObj"
        const val MUSTACHE_ST_TYPE_PAM = "specialtopic-pam"
        const val MUSTACHE_ST_TYPE_ST = "specialtopic-st"
        const val MUSTACHE_ST_TYPE_DOSAGE = "specialtopic-d"
        const val MUSTACHE_ST_TYPE_CAUSES = "specialtopic-c"
        const val MUSTACHE_ST_TYPE_IMAGE = "specialtopic-fa"
    }
}
