/*
 * Renders a Mustache template into a WebView and turns taps on special links into app actions.
 * onCreateView sets up the WebView and calls executeView, which derives the template name from
 * showViewAction, reads the file from config/mustache, compiles it, fills it from
 * getMustacheObject and loads the HTML. Link taps pass through MustacheWebViewClient to
 * handleHref. executeView sets templateName before getMustacheObject reads it, and refresh repeats
 * the whole render.
 */
package com.velvetro.acframework.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import com.velvetro.acframework.R
import com.velvetro.acframework.asset.getFileString
import com.velvetro.acframework.data.ACCustomURI
import com.velvetro.acframework.data.action.ACAppLinkAction
import com.velvetro.acframework.data.action.ACDialAction
import com.velvetro.acframework.data.action.ACSendEmailAction
import com.samskivert.mustache.Mustache

/**
 * Open so subclasses can supply their own data through getMustacheObject or change rendering and
 * link handling by overriding the open methods.
 */
open class ACMustacheFragment : ACBaseFragment() {
    /** The web view */
    protected var webView: WebView? = null

    /** The name of the template to open, without its extension */
    protected var templateName: String = ""

    companion object {
        /**
         * The screen view name.
         */
        const val SCREEN_VIEW_NAME = "ACMustache"
        /**
         * Used both ways: appended to a bare template name to get the file name, and stripped from
         * a name that already ends with it to get templateName.
         */
        val MUSTACHE_EXT = ".mustache"
        private val TAG = "ACMustacheFrag"
    }

    /**
     * Looks up the data for the current templateName from the host's view factory; null when there
     * is no host or factory, and only meaningful after executeView has set templateName.
     */
    protected open fun getMustacheObject(): Any? = acHost?.viewFactory?.getACMustacheObject(templateName)

    /**
     * This is called when the fragment is about to be intially displayed in
     * the user interface
     *
     * @param inflater The layout inflater
     * @param container The layout container
     * @param savedState The saved instance state
     * @return The view for this fragment
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedState)
        val rootView = inflater.inflate(
            R.layout.ac_frag_mustache,
            container,
            false
        )
        webView = rootView.findViewById<View>(R.id.webview) as WebView
        webView?.settings?.javaScriptEnabled = true
        webView?.settings?.javaScriptCanOpenWindowsAutomatically = true
        // Pages loaded from file URLs may not read other file URLs or any other origin from
        // script.
        webView?.settings?.allowFileAccessFromFileURLs = false
        webView?.settings?.allowUniversalAccessFromFileURLs = false
        webView?.settings?.allowFileAccess = true
        webView?.settings?.allowContentAccess = true
        webView?.webViewClient = MustacheWebViewClient()
        val title = showViewAction?.title
        this.title = title ?: ""
        executeView()
        return rootView
    }

    /**
     * Executes the 'mustache' view action.
     */
    protected open fun executeView() {
        var fileName = ""
        templateName = ""
        // Example: template "about" gives fileName "about.mustache" and templateName "about";
        // "about.mustache" keeps that file name and templateName becomes "about". Without
        // showViewAction both stay empty and the blank check below shows the missing-template
        // toast.
        if (showViewAction != null) {
            fileName = showViewAction?.template ?: ""
            templateName = fileName
            if (!fileName.endsWith(MUSTACHE_EXT)) {
                fileName += MUSTACHE_EXT
            } else {
                templateName = templateName.substring(
                    0,
                    templateName.length - MUSTACHE_EXT.length
                )
            }
        }
        if (templateName.isNotBlank()) {
            // With no host nothing is loaded and nothing is reported.
            acHost?.let { host ->
                val template = getFileString(
                    host.applicationContext,
                    "config/mustache",
                    fileName
                )
                if (template != null) {
                    // A template that does not parse gives null, and the toast below tells so.
                    val tmpl = try { Mustache.compiler().compile(template) } catch (ex: Exception) { null }
                    if (tmpl != null) {
                        Log.i(TAG, "Mustache template $fileName compiled")
                        try {
                            val html = tmpl.execute(getMustacheObject())
                            // The asset base URL lets relative references in the HTML, such as
                            // images or stylesheets, resolve against the app's assets folder.
                            webView?.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null)
                        } catch (ex: Exception) {
                            this.toast("Mustache: unable to compile: " + ex.message)
                            ex.message?.let { msg ->
                                Log.e(TAG, msg)
                            }
                            ex.printStackTrace()
                        }
                    } else {
                        this.toast("Mustache: compile failed.")
                        Log.e(TAG, "tmpl was null")
                    }
                } else {
                    Log.e(TAG, "executeView(): The template returned a null result: $fileName")
                }
            }
        } else {
            this.toast("Mustache: missing template.")
            Log.e(TAG, "templateName was blank")
        }
    }

    /**
     * Handles a web page click and loads the associated action.
     *
     * @param view The web view
     * @param url The URL of the link to open
     * @return true if the URL was handled
     */
    protected open fun handleHref(view: WebView, url: String): Boolean {
        // Returns true only when the link became an action: tel and telprompt dial the number,
        // mailto with an address starts an email with an empty subject, and the app's own URI with
        // action applink opens the app named by its googleplayid parameter.
        val urlData = ACCustomURI(url)
        Log.e(TAG, "$urlData")
        acHost?.let { host ->
            if (urlData.protocol == "tel" || urlData.protocol == "telprompt") {
                val dialAction = ACDialAction(host)
                dialAction.phone = urlData.action
                dialAction.execute()
                return true
            } else if (urlData.protocol == "mailto" && urlData.action != null) {
                val mailTo = ACSendEmailAction(host)
                mailTo.addToRecipient(urlData.action ?: "")
                mailTo.subject = ""
                mailTo.execute()
                return true
            }
            if (urlData.isVelveTroURI && urlData.action != null) {
                if (urlData.action == "applink") {
                    val applink = ACAppLinkAction(host)
                    applink.androidPackageName = urlData.getParam("googleplayid")
                    applink.execute()
                    return true
                }
            }
            if (url.startsWith("contentlink")) {
                var contentId = url.substring(14)
                // The id is compared ignoring letter case, so "MAINMENU" also pops back to the
                // root screen.
                if (contentId.equals("mainMenu", ignoreCase = true)) {
                    acHost?.popToRoot()
                }
            }
        }
        return false
    }

    /**
     * Reloads the view
     */
    fun refresh() {
        // Reads the template file and fresh data again; the HTML only loads once onCreateView has
        // set webView.
        executeView()
    }

    /**
     * The web client for Mustache view
     */
    protected inner class MustacheWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // Handled links are kept out of the WebView; all others get the default client
            // behaviour.
            if (handleHref(view, url)) {
                return true
            }
            return super.shouldOverrideUrlLoading(view, url)
        }
    }
}
