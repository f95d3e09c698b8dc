package com.velvetro.ccframework.fragment.mustache

import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.analytics.ACFirebaseEvent
import com.velvetro.acframework.asset.getFileString
import com.velvetro.acframework.asset.stringToJSONObj
import com.velvetro.acframework.fragment.ACMustacheFragment
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.action.CCAction
import com.velvetro.ccframework.ccapi.model.view.CCAPIMustacheTemplate
import com.google.gson.Gson
import com.samskivert.mustache.Mustache
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.StringReader
import java.io.UnsupportedEncodingException
import java.net.URLDecoder

/**
 * Renders config/mustache/master.mustache into the web view. The partials "ccstyle" and "body"
 * come from the assigned template, and "acaction" links are turned into actions.
 */
open class CCMustacheFragment : ACMustacheFragment() {
    private var ccapiMustacheTemplate: CCAPIMustacheTemplate? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rtn: View? = super.onCreateView(inflater, container, savedInstanceState)
        try {
            val host: ACHostActivity? = acHost
            // The template has to be assigned before the view is created, or the title is set to
            // empty. Any exception here is only logged, so the view is still returned.
            host?.setTitle(ccapiMustacheTemplate?.title ?: "")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return rtn
    }

    override fun executeView() {
        val fileName: String = "master.mustache"
        // A missing master file is compiled as an empty template, so the page renders empty
        // instead of failing.
        var mustacheMaster: String? = getFileString(acHost, "config/mustache", fileName) ?: ""
        // Only the partial names "ccstyle" and "body" are resolved. Every other name gets null.
        val mustacheCompiler = Mustache.compiler().withLoader { name ->
            if (name == "ccstyle") {
                return@withLoader StringReader(ccapiMustacheTemplate?.style)
            } else if (name == "body") {
                Log.i(TAG, "returning body:${ccapiMustacheTemplate?.body}")
                return@withLoader StringReader(ccapiMustacheTemplate?.body)
            }

            Log.e(TAG, "executeView().getTemplate():: returning NULL")
            return@withLoader null
        }

        // Any failure while compiling or rendering is shown as a toast, and no page is loaded.
        try {
            val template = mustacheCompiler.compile(mustacheMaster)
            val html = template.execute(getMustacheObject())
            // Relative links and resources in the HTML resolve against the app's assets folder.
            webView?.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null)
        } catch (e: Exception) {
            e.printStackTrace()
            toast(e.message.toString())
        }
    }

    /**
     * Parse the action string to a map of keys and value
     * @param action the relative action url
     * @return a map of the query parameters and value
     */
    private fun parseAction(action: String): MutableMap<String, String>? {
        val actionUri: Uri = Uri.parse(action)
        val actionType: String? = actionUri.authority

        try {
            val rtn: MutableMap<String, String> = splitQuery(actionUri)
            // This runs after the query is split, so a query parameter named "type" is always
            // overwritten by the authority.
            rtn["type"] = actionType ?: ""
            return rtn
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

        // Null is returned only when decoding throws UnsupportedEncodingException.
        return null
    }

    /**
     * Parse a action JSON string into a JSONObject
     * @param  str the stringified version of an action
     * @return the JSONObject from the string
     */
    fun stringToCCAction(str: String): JSONObject? {
        var firebaseEvent: JSONObject? = null
        val actionMap = parseAction(str)

        // An "item" parameter adds a "select_from_webview" analytics event with the template title
        // and the item.
        val item: String? = actionMap?.get("item")
        if (item != null) {
            val firebaseBundle = JSONArray()
            var titleParam = JSONObject()
            var itemParam = JSONObject()
            try {
                val title = ccapiMustacheTemplate?.title
                titleParam.put(ACFirebaseEvent.PROP_PARAMETER_NAME, "title")
                titleParam.put(ACFirebaseEvent.PROP_PARAMETER_VALUE, title)

                itemParam.put(ACFirebaseEvent.PROP_PARAMETER_NAME, "item")
                itemParam.put(ACFirebaseEvent.PROP_PARAMETER_VALUE, item)

                firebaseBundle.put(titleParam)
                firebaseBundle.put(itemParam)

                val event = JSONObject()
                event.put(ACFirebaseEvent.PROP_PARAMETER_NAME, "select_from_webview")
                event.put(ACFirebaseEvent.PROP_BUNDLE, firebaseBundle)
                firebaseEvent = event
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        val actionTypeJsonStr: String? = Gson().toJson(actionMap)
        val rtn: JSONObject? = stringToJSONObj(actionTypeJsonStr)
        if (firebaseEvent != null && rtn != null) {
            try {
                rtn.put("firebaseEvent", firebaseEvent)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        return rtn
    }

    override fun handleHref(view: WebView, url: String): Boolean {
        // Links starting with "acaction" never reach the superclass handler, even when no action
        // could be built.
        if (url.startsWith("acaction")) {
            val host: CCHostActivity? = acHost as CCHostActivity?
            if (host != null) {
                val action = CCAction(host)
                val actionJSON: JSONObject? = stringToCCAction(url)
                if (actionJSON != null) {
                    action.fromJSON(actionJSON)
                    action.subclassAction?.execute()
                    return true
                }
            }

            return false
        }

        return super.handleHref(view, url)
    }

    fun setCcapiMustacheTemplate(ccapiMustacheTemplate: CCAPIMustacheTemplate) {
        this.ccapiMustacheTemplate = ccapiMustacheTemplate
    }


    companion object {

        const val VIEW_NAME: String = "CCWebview"
        private val TAG: String = "CCMustacheFragment"

        /**
         * Each pair is split at its first "=", so "a=b=c" gives key "a" and value "b=c". Keys and
         * values are URL-decoded as UTF-8, so "+" becomes a space. A repeated key keeps its last
         * value. A segment without "=", such as a bare flag or an empty segment, is skipped.
         */
        private fun splitQuery(url: Uri): MutableMap<String, String> {
            val rtn: MutableMap<String, String> = mutableMapOf<String, String>()
            // Trailing empty segments are dropped
            val pairs: List<String>? = url.query?.split(Regex("&"))?.dropLastWhile { it.isEmpty() }
            if (pairs != null) {
                var idx: Int = 0
                for (pair: String in pairs) {
                    idx = pair.indexOf("=")
                    if (idx < 0) continue
                    val key: String = URLDecoder.decode(pair.substring(0, idx), "UTF-8")
                    val value: String = URLDecoder.decode(pair.substring(idx + 1), "UTF-8")

                    Log.i(TAG, "key=$key :: value=$value")
                    rtn[key] = value
                }
            }

            return rtn
        }
    }

}
