/*
 * Reads the auth and API base URLs and an access-control group from the cf_env.json config asset
 * when the view model is built, so subclasses can use them for requests. Each value falls back to
 * an empty string when the asset is absent or its key is missing.
 */
package com.velvetro.cfframework.viewModel

import android.app.Application
import android.util.Log
import com.velvetro.ccframework.viewModel.CCAuthViewModel
import org.json.JSONObject

open class CFAuthViewModel(application: Application)
    : CCAuthViewModel(application)
{
    companion object {
        const val TAG = "CFAuthViewModel"
    }

    /**
     * Declared before init so it is already set when init reads it, since Kotlin runs initializers
     * in source order.
     */
    protected val cfConfig: String = "cf_env.json"
    protected val acgroup: String

    init {
        var authBaseUrl = ""
        var apiBaseUrl = ""
        var acgroup = ""
        var jobj = getJSONAsset("config", cfConfig, "")
        jobj?.let {
            // Each key has its own try, so a missing key, which makes getString throw, is logged
            // and empties only that one value.
            try {
                val value: String? = jobj.getString("authServerBase")
                authBaseUrl = value ?: ""
            } catch (e: Exception) {
                Log.e(TAG, "Could not get authServerBase from " + cfConfig)
            }
        }
        this.authBaseUrl = authBaseUrl
        jobj?.let {
            try {
                val value: String? = jobj.getString("apiServerBase")
                apiBaseUrl = value ?: ""
            } catch (e: Exception) {
                Log.e(TAG, "Could not get apiServerBase from " + cfConfig)
            }
        }
        this.apiBaseUrl = apiBaseUrl
        jobj?.let {
            try {
                val additional: JSONObject? = jobj.getJSONObject("additional")
                additional?.let {
                    val value: String? = additional.getString("ac_group")
                    acgroup = value ?: ""
                }
            } catch (e: Exception) {
                Log.e(TAG, "Could not get additional.acgroup from " + cfConfig)
            }
        }
        this.acgroup = acgroup
    }

}
