/*
 * Shows the first-launch disclaimer screen inside a CCHostActivity and renders its body from a
 * mustache template in a WebView. onAttach captures the host; onCreateView then reads config, sets
 * the title and nav state, wires the WebView and three buttons, and calls executeView last.
 * getMustacheObject chooses the model from the omit_initial_disclaimer flag, the same flag that
 * hides the full-disclaimer button. Accept records the choice and shows the tile menu, the
 * full-disclaimer button pushes CCFragDisclaimer, and the privacy button opens the configured URL.
 */
package com.velvetro.ccframework.fragment.mustache

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.data.action.ACOpenURLAction
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.fragment.ACMustacheFragment
import com.velvetro.acframework.mustache.ACMustacheObj
import com.velvetro.acframework.nav.ACTransactionConfig
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.fragment.dynamicmenu.CCFragTileMenu
import com.velvetro.ccframework.mustache.DisclaimerObj
import com.velvetro.ccframework.mustache.InitialDisclaimerObj

class CCFragInitialDisclaimer : ACMustacheFragment() {

    /**
     * Set in onAttach only when the framework host is a CCHostActivity; while it is null, view
     * setup, the mustache object and screen reporting are all skipped.
     */
    private var host: CCHostActivity? = null
    /**
     * Copied from the app config in onCreateView and read when the privacy button is clicked; it
     * may be null.
     */
    private var privacyPolicyUrl: String? = null

    private var btnAccept: LinearLayout? = null
    private var iconBtnAccept: TextView? = null
    protected var btnFullDisclaimer: LinearLayout? = null
    protected var iconBtnFullDisclaimer: TextView? = null

    private var btnPrivacyPolicy: LinearLayout? = null
    private var btnPrivacyPolicyIcon: TextView? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // onAttach runs before onCreateView, so host is already set when the view is built.
        if (acHost is CCHostActivity) {
            host = acHost as CCHostActivity
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedState: Bundle?): View {
        val root = inflater.inflate(R.layout.ac_frag_disclaimer, container, false)

        // If host is null, only the error is logged and the inflated layout is returned with no
        // listeners and nothing rendered.
        host?.let { host ->
            privacyPolicyUrl = host.ccAppConfig?.privacy_policy_url
            // Uses the title of the action that opened this screen, or an empty string when there
            // is none.
            title = showViewAction?.title ?: ""
            host.setTitle(title)
            host.hideLeftNav()
            // This runs every time the view is created, not only on the first launch.
            host.setFirstLaunch()

            webView = root.findViewById(R.id.webview_disclaimer)
            webView?.settings?.javaScriptEnabled = true
            webView?.settings?.javaScriptCanOpenWindowsAutomatically = true
            // Sends link taps inside the rendered page through handleHref.
            webView?.webViewClient = MustacheWebViewClient()

            btnPrivacyPolicy = root.findViewById(R.id.btn_privacy_policy)
            btnPrivacyPolicyIcon = root.findViewById(R.id.btn_privacy_policy_icon)
            iconBtnAccept = root.findViewById(R.id.btn_accept_icon)
            btnAccept = root.findViewById(R.id.btn_accept)
            btnFullDisclaimer = root.findViewById(R.id.btn_full_disclaimer)
            iconBtnFullDisclaimer = root.findViewById(R.id.btn_full_disclaimer_icon)

            // getIcon returns a glyph string, which shows as an icon only with the fontawesome
            // typeface; with no typeface manager the typeface is set to null.
            iconBtnAccept?.typeface = host.typefaceManager?.getTypefaceSafe("fontawesome")
            iconBtnAccept?.text = host.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-check-circle-o")

            iconBtnFullDisclaimer?.typeface = host.typefaceManager?.getTypefaceSafe("fontawesome")
            iconBtnFullDisclaimer?.text = host.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-info-circle")


            // Records acceptance on the host before showing the tile menu with NavMode.ROOT and
            // four slide animators.
            btnAccept?.setOnClickListener {
                Log.e(TAG, "btnAccept")
                host.acceptDisclaimer()
                host.showFragment(CCFragTileMenu(), ACTransactionConfig(ACBaseFragment.NavMode.ROOT, com.velvetro.acframework.R.animator.frag_slide_left, com.velvetro.acframework.R.animator.frag_slide_out_left, com.velvetro.acframework.R.animator.frag_slide_right, com.velvetro.acframework.R.animator.frag_slide_out_right))
            }

            btnFullDisclaimer?.setOnClickListener {

                // Builds a new action with the "disclaimer" template instead of reusing this
                // fragment's, so the pushed fragment renders the full text under its own title.
                val showViewAction = ACShowViewAction(host)
                showViewAction.template = "disclaimer"
                showViewAction.title = host.getString(R.string.title_disclaimer)

                val fragment = CCFragDisclaimer()
                fragment.showViewAction = showViewAction

                host.showFragment(fragment, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
            }

            btnPrivacyPolicyIcon?.typeface = host.typefaceManager?.getTypefaceSafe("fontawesome")
            btnPrivacyPolicyIcon?.text = host.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-info-circle")
            btnPrivacyPolicy?.setOnClickListener {
                val openURLAction = ACOpenURLAction(host)
                openURLAction.url = privacyPolicyUrl
                openURLAction.execute()
            }

            // "true" here means the initial disclaimer is omitted, so the full disclaimer button is hidden
            val omitInitialDisclaimer = (host.apiContentProvider?.getApiAppConfig()?.omit_initial_disclaimer ?: "false").equals("true", ignoreCase = true)
            if(omitInitialDisclaimer) btnFullDisclaimer?.visibility = View.GONE

            // executeView runs last, after the WebView and its client exist, so the page is
            // rendered from getMustacheObject.
            host.setRightNavToTutorial()
            executeView()
        } ?: Log.e(TAG, "HOST WAS NULL!")

        return root
    }

    companion object {
        private val TAG = "InitialDisclaimer"
    }

    /**
     * Returns null without a host. A missing flag counts as "false" and the match ignores case:
     * "TRUE" selects DisclaimerObj, while "yes" or a missing value selects InitialDisclaimerObj.
     */
    override fun getMustacheObject(): Any? {
        val host = host ?: return null
        val omitInitialDisclaimer = (host.apiContentProvider?.getApiAppConfig()?.omit_initial_disclaimer ?: "false").equals("true", ignoreCase = true)

        var mustacheObj : ACMustacheObj
        mustacheObj  = when(omitInitialDisclaimer) {
            true -> DisclaimerObj(host)
            else -> InitialDisclaimerObj(host)
        }
        return mustacheObj
    }

    protected inner class MustacheWebViewClient : WebViewClient() {
        /**
         * The boolean from handleHref tells the WebView whether the URL was handled here instead
         * of loaded.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            return handleHref(view, url)
        }
    }

    override fun onStart() {
        super.onStart()
        // Reports the screen on every start, including a return to this fragment, not only on
        // creation.
        host?.let {
            it.firebaseScreen(it.getString(R.string.analytics_screen_initial_disclaimer))
        }
    }
}
