/*
 * Opens a map app on a location by building a geo: URI, either from a free-form address or from
 * the coordinate and address fields, then starts that URI as an explicit activity on the host.
 */
package com.velvetro.acframework.data.action

import android.content.Intent
import android.net.Uri

import com.velvetro.acframework.ACHostActivity

class ACShowMapAction: ACAction {
    companion object {
        private const val TAG = "ACShowMapAction"
        val ACTION_TYPE_SHOW_MAP = "showMap"
    }

    constructor(host: ACHostActivity) : super(host, ACTION_TYPE_SHOW_MAP)


    var streetAddress: String = ""
    var lat: String = "0"
    var lon: String = "0"
    var title: String = ""
    var city: String = ""
    var state: String = ""
    var zip: String = ""
    var address: String? = null

    override fun execute(): Boolean {

        // A non-null address wins and uses 0,0 coordinates. Otherwise lat and lon lead the URI,
        // e.g. lat 1, lon 2, title "A" gives "geo:1,2?q=A , ,  " when all other fields are empty.
        val geoUriString = if (address != null) {
            "geo:0,0?q=" + address
        } else {
            "geo:" + lat + "," + lon + "?q=" + title + " " + streetAddress + ", " + city + ", " + state + " " + zip
        }
        val mapIntent = Intent(Intent.ACTION_VIEW, Uri.parse(geoUriString))
        // Setting the class name makes the intent explicit, so only that package's activity can
        // receive it.
        mapIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity")
        host.startActivity(mapIntent)

        return true
    }

}
