/*
 * Shows a special-topic page rendered from a mustache template, where resource and type, set by
 * the caller before the fragment starts, pick the content. The caller can also set an analytics
 * screen name and right-nav rules: onStart applies the show rule and reports the screen, and
 * onStop applies the hide rule. "zoom:" links are caught and their image is shown full width in a
 * separate web view fragment, and all other links go to the base handling.
 */
package com.velvetro.ccframework.fragment.mustache

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.webkit.WebView

import com.velvetro.acframework.fragment.ACMustacheFragment
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.mustache.SpecialTopicObj

class CCFragSpecialTopic : ACMustacheFragment() {

    /**
     * Set in both onAttach overloads, only when the framework host is a CCHostActivity.
     */
    private var host: CCHostActivity? = null

    /**
     * Passed to SpecialTopicObj, where null becomes an empty string.
     */
    var resource: String? = null
    var type: String? = null
    private var analyticsScreen: String? = null
    private var rightNavShowRules: RightNavShowRules? = null

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        if(acHost is CCHostActivity) this.host = acHost as CCHostActivity
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if(acHost is CCHostActivity) this.host = acHost as CCHostActivity
    }

    override fun getMustacheObject(): Any? {
        // Uses acHost rather than host, so the page still renders when the host is not a
        // CCHostActivity.
        val acHost = acHost ?: return null
        return SpecialTopicObj(acHost, resource ?: "", type ?: "")
    }

    fun setAnalyticsScreen(analyticsScreen: String) {
        this.analyticsScreen = analyticsScreen
    }

    override fun handleHref(view: WebView, url: String): Boolean {
        return if(url.startsWith("zoom:")) {
            // "zoom:" links show the image given after "?" full width
            val imageUrl = url.substring(url.indexOf("?") + 1)
            // htmlEncode escapes quotes and angle brackets, so the URL cannot end the src
            // attribute early.
            val html = "<html><head></head><body><img width=\"100%\" src=\"" + TextUtils.htmlEncode(imageUrl) + "\"/></body></html>";
            host?.showWebViewFragmentContent(html, "", null)
            // Returns true even when host is null, so a zoom link never loads in this WebView.
            true
        } else super.handleHref(view, url)
    }

    /**
     * Takes effect only if called before onStart; without it, onStart hides the right nav and
     * onStop shows it.
     */
    fun rightNavShowRules(shouldShowNow: Boolean, shouldHideAfter: Boolean) {
        this.rightNavShowRules = RightNavShowRules(shouldShowNow, shouldHideAfter)
    }

    override fun onStart() {
        super.onStart()
        if(rightNavShowRules?.shouldShowNow == true) host?.showRightNav()
        else host?.hideRightNav()

        analyticsScreen?.let { host?.firebaseScreen(it) }
    }

    override fun onStop() {
        super.onStop()
        // Uses acHost here, while onStart uses host, so this step also runs when the host is not a
        // CCHostActivity.
        if(rightNavShowRules?.shouldHideAfter == true) acHost?.hideRightNav()
        else acHost?.showRightNav()
    }

    private inner class RightNavShowRules(var shouldShowNow: Boolean, var shouldHideAfter: Boolean)

    companion object {
        const val VIEW_NAME = "CCFragSpecialTopic"
        private val TAG = CCFragSpecialTopic.VIEW_NAME
    }
}
