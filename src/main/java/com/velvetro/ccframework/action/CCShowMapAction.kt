/*
 * Opens a map for a free-text query or for a contact named by resource. execute prefers query,
 * then the contact's custom map URLs, then a geo URI built from the contact's coordinates and
 * address. It then starts a view intent aimed at the Maps activity named in setClassName. It
 * returns false when neither input is set or the contact is not found.
 */
package com.velvetro.ccframework.action

import android.content.Intent
import android.net.Uri
import android.util.Log

import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.ccapi.model.view.CCAPIContact

public class CCShowMapAction (private val ccHost: CCHostActivity):CCAction(ccHost,ACTION_TYPE_CC_SHOW_MAP) {
    companion object {
        const val ACTION_TYPE_CC_SHOW_MAP = "ccShowMap"
        const val TAG = "CCShowMapAction"
    }
    var query: String? = null
    var resource: String? = null
    override fun execute():Boolean {
        var uri: String? = null
        if (query != null) {
                // A query has no coordinates, so it is searched around 0,0. For example, query
                // "pharmacy" gives "geo:0,0?q=pharmacy".
                uri = buildUriPrefix("0","0") + query
        }
        else {
            if(resource == null) {
                Log.e(TAG,"missing query and resource")
                return false
            }
            var contact = ccHost.apiContentProvider?.getApiContact(resource!!)
            if (contact != null) {
                // A custom URL is used only if it starts with "geo:", with custom_map_url checked
                // before custom_map_url2; any other value falls back to the built URI.
                uri = if (contact.custom_map_url != null || contact.custom_map_url2 != null) {
                    if (contact.custom_map_url?.startsWith("geo:") ?: false) contact.custom_map_url ?: ""
                    else if (contact.custom_map_url2?.startsWith("geo:") ?: false) contact.custom_map_url2 ?: ""
                    else buildUri(contact)
                }
                else
                    buildUri(contact)
            }

        }
        Log.e(TAG,"uri= $uri")
        // uri stays null only when the contact lookup returned nothing, because the query branch
        // always sets it.
        if (uri == null) {
            Log.e(TAG,"no contact found for resource")
            return false
        }
        var gmmIntentUri = Uri.parse(uri)
        var mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
        mapIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity")
        ccHost.startActivity(mapIntent)
        return true
    }
    /**
     * The contact's own coordinates are used only when both are present; otherwise it falls back
     * to 0,0. For example, latitude "40.1" and longitude "-75.2" give "geo:40.1,-75.2?q=" followed
     * by the map address.
     */
    private fun buildUri(contact: CCAPIContact): String {
        return if (contact.latitude == null || contact.longitude == null) buildUriPrefix("0","0") + contact.buildMapAddress()
        else buildUriPrefix(contact.latitude ?: "0", contact.longitude ?: "0") + contact.buildMapAddress()
    }
    private fun buildUriPrefix(lat: String,lon: String): String {
        return "geo:$lat,$lon?q="
    }
}
