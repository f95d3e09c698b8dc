/*
 * Maps a view name from an ACShowViewAction to a fragment instance. ACMustache fragments are
 * cached per template name, and the notification feed is kept as one instance per factory.
 * Settings and hero list fragments are created anew on each call, and unknown names yield null.
 */
package com.velvetro.acframework.fragment

import android.util.Log

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.data.action.ACShowViewAction

open class ACViewFactory(val host: ACHostActivity) {

    companion object {

        private const val TAG = "ACViewFactory"
    }

    protected var notificationFeed: ACNotificationViewFragment? = null
    protected val mslist = mutableMapOf<String, ACMustacheFragment>()

    open fun getView(viewName: String): ACBaseFragment? {
        val action = ACShowViewAction(host)
        action.view = viewName
        return getView(action)
    }

    open fun getView(action: ACShowViewAction): ACBaseFragment? {

        var v: ACBaseFragment? = null
        when (action.view) {
            "ACMustache" -> {
                // A mustache view needs a template name, and without one no fragment is returned.
                // This branch returns directly, so showViewAction is never set on these fragments.
                val tmpl = action.template ?: return null
                return if (mslist.containsKey(tmpl)) {
                    mslist[tmpl]
                } else {
                    val ms = ACMustacheFragment()
                    mslist[tmpl] = ms
                    ms
                }
            }

            "ACNotificationView" -> {
                if (notificationFeed == null) notificationFeed = ACNotificationViewFragment()
                Log.e(TAG, "Getting ACNotificationViewFragment")
                v = notificationFeed
            }

            "ACNotificationSettings" -> v = ACNotificationSettingsFragment()

            "ACHeroList" -> v = ACHeroListFragment()
        }
        // Only the notification, settings and hero list cases reach this line, and an unknown name
        // leaves v null.
        v?.showViewAction = action
        return v
    }

    /**
     * Returns null in this class; subclasses may override it.
     */
    open fun getACMustacheObject(templateName: String): Any? {
        return null
    }

}
