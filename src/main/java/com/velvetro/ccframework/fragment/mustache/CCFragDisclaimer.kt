/*
 * Shows the full disclaimer by rendering a Mustache template from a DisclaimerObj built on the
 * host activity, and logs a screen view on each start. Either onAttach overload keeps the host
 * only when it is a CCHostActivity; without it the template object is null and no screen event is
 * sent.
 */
package com.velvetro.ccframework.fragment.mustache

import android.app.Activity
import android.content.Context
import com.velvetro.acframework.fragment.ACMustacheFragment
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.mustache.DisclaimerObj

/**
 * This fragment loads the Mustache template for the full disclaimer using a custom view object
 */
class CCFragDisclaimer : ACMustacheFragment() {

    private var host: CCHostActivity? = null

    override fun onAttach(context: Activity) {
        super.onAttach(context)

        if (acHost is CCHostActivity) {
            host = acHost as CCHostActivity
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (acHost is CCHostActivity) {
            host = acHost as CCHostActivity
        }
    }

    override fun getMustacheObject(): Any? {
        return host?.let { DisclaimerObj(it) }
    }

    override fun onStart() {
        super.onStart()
        host?.firebaseScreen(host?.getString(R.string.analytics_screen_full_disclaimer) ?: "DISCLAIMER_ERR")
    }

    companion object {
        private val TAG = "CCFragDisclaimer"
    }
}
