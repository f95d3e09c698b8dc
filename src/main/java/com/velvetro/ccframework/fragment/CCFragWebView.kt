/*
 * Hosts a WebView that shows either a remote URL or an HTML string. loadUrl and loadData may be
 * called before the view exists; they store their input, and onCreateView replays it once the
 * WebView is inflated. When the view already exists, both methods load into it at once. Both set
 * the fragment title after loading.
 */
package com.velvetro.ccframework.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import com.velvetro.ccframework.R

class CCFragWebView : CCBaseFragment()
{
	private var url				: String = ""
	private var base			: String? = null
	private var data			: String = ""
	private var phone			: String? = null
	private var wv				: WebView? = null
	private val callTitle  		: String = ""

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val view = inflater.inflate(R.layout.ac_frag_webview, container, false)
		wv = view.findViewById<View>(R.id.web_view) as? WebView

		if (wv != null)
		{
			// JavaScript and DOM storage are enabled, while file URLs are kept from reading other
			// file or cross-origin content.
			wv!!.getSettings().setJavaScriptCanOpenWindowsAutomatically(true)
			wv!!.getSettings().setJavaScriptEnabled(true)
			wv!!.getSettings().domStorageEnabled = true
			wv!!.getSettings().allowFileAccessFromFileURLs = false
			wv!!.getSettings().allowUniversalAccessFromFileURLs = false
			wv!!.getSettings().allowFileAccess = true
			wv!!.getSettings().allowContentAccess = true

			wv!!.requestFocusFromTouch()

			// The URL is loaded first; if data is also set, the data load below runs afterwards.
			if (url.length > 0) {
				wv!!.getSettings().loadWithOverviewMode = true
				wv!!.getSettings().useWideViewPort = true
				wv!!.getSettings().builtInZoomControls = true
				wv!!.loadUrl(url)
			}
			if (data.length > 0) {
				wv!!.loadDataWithBaseURL(base, data, "text/html", "utf-8", null)
			}
		}
		return view
	}

	/**
	 * Leaves url unchanged, so a later onCreateView loads the stored URL and then this data.
	 */
	fun loadData(data: String, title: String, base: String) {
		this.data = data
		this.base = base
		if (wv != null) {
			wv!!.loadDataWithBaseURL(base, data, "text/html", "utf-8", null)
		}
		this.title = title
	}

	fun loadUrl(url : String, title : String) {
		this.url = url
		// Clearing data keeps onCreateView from loading stale HTML after this URL.
		this.data = ""
		wv?.loadUrl(url)
		this.title = title
	}
}
