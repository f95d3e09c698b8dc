package com.velvetro.cfframework.view

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.fragment.ACMustacheFragment
import com.velvetro.acframework.mustache.ACMustacheStyle

/**
 * Renders a config/mustache template with values the caller hands in, such as a facility's parking
 * notes or a provider's "more info" entries. The keys of both maps, and "mustacheStyle", are the
 * template's names. With no values handed in, it renders the view factory's object like any
 * mustache view.
 */
open class CFMustacheFragment : ACMustacheFragment() {

    /** Plain text values, for example "title" or "parking_info". */
    private var obj: Map<String, String>? = null

    /** Structured values, for example the "more_info" list of a contact. */
    private var ciObj: Map<String, Any>? = null

    private var mustacheStyle: ACMustacheStyle? = null

    fun setObj(host: ACHostActivity, obj: HashMap<String, String>) {
        this.obj = obj
        this.mustacheStyle = ACMustacheStyle(host)
    }

    fun setCIObj(host: ACHostActivity, obj: HashMap<String, Any>) {
        this.ciObj = obj
        this.mustacheStyle = ACMustacheStyle(host)
    }

    /**
     * One map holding both sets of values and the style; a key in both sets takes the structured
     * value.
     */
    override fun getMustacheObject(): Any? {
        if (obj == null && ciObj == null) {
            return super.getMustacheObject()
        }
        val context = HashMap<String, Any?>()
        context["mustacheStyle"] = mustacheStyle
        obj?.let { context.putAll(it) }
        ciObj?.let { context.putAll(it) }
        return context
    }
}
