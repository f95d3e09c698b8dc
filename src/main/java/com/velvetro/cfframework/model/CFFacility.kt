package com.velvetro.cfframework.model

import android.net.Uri
import org.json.JSONObject

/**
 * One facility (office location) from the CF server: its contact details, parking notes and
 * address, with the address built for display, for the device contacts and for the map app.
 */
class CFFacility : CFContactBase {

    /** The current wait, as text to show, for example "15 min". */
    var wait_time: String? = null
    var office_phone: String? = null
    var other_phone: String? = null
    var fax: String? = null
    var email: String? = null
    var url1: String? = null
    var parking: List<Parking>? = null

    var address: String? = null
    var address2: String? = null
    var city: String? = null
    var state: String? = null
    var zip: String? = null
    var latitude: String? = null
    var longitude: String? = null

    constructor() : super()

    constructor(jso: JSONObject) : super(jso) {
        wait_time = optStringOrNull(jso, "wait_time")
        office_phone = optStringOrNull(jso, "office_phone")
        other_phone = optStringOrNull(jso, "other_phone")
        fax = optStringOrNull(jso, "fax")
        email = optStringOrNull(jso, "email")
        url1 = optStringOrNull(jso, "url1")

        address = optStringOrNull(jso, "address")
        address2 = optStringOrNull(jso, "address2")
        city = optStringOrNull(jso, "city")
        state = optStringOrNull(jso, "state")
        zip = optStringOrNull(jso, "zip")
        latitude = optStringOrNull(jso, "latitude")
        longitude = optStringOrNull(jso, "longitude")

        parking = jso.optJSONArray("parking")?.let { arr ->
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { Parking(it) }
        }
    }

    /** The last address line: "City, ST 12345", with whichever parts are set. */
    private val cityLine: String
        get() {
            val cityState = listOf(city, state).filter { !it.isNullOrBlank() }.joinToString(", ")
            return listOf(cityState, zip ?: "").filter { it.isNotBlank() }.joinToString(" ")
        }

    /** The street lines and the city line, set parts only. */
    private val addressLines: List<String>
        get() = listOf(address ?: "", address2 ?: "", cityLine).map { it.trim() }.filter { it.isNotBlank() }

    /** The address on one line, for example "1 Main St, Suite 2, Springfield, IL 62701"; "" when unknown. */
    val buildAddressDisplay: String
        get() = addressLines.joinToString(", ")

    /** The address with one line per part, or null when no part is set. */
    val multilineAddress: String?
        get() = addressLines.joinToString("\n").ifEmpty { null }

    /**
     * A geo URI for the map app: the coordinates (0,0 when unknown) and the address as the query,
     * for example "geo:39.78,-89.65?q=1%20Main%20St%2C%20Springfield".
     */
    fun buildMapUri(): String {
        val lat = latitude?.takeIf { it.isNotBlank() } ?: "0"
        val lon = longitude?.takeIf { it.isNotBlank() } ?: "0"
        return "geo:$lat,$lon?q=" + Uri.encode(buildAddressDisplay)
    }

    /** One parking note: a short title shown in the list and a longer description shown on tap. */
    class Parking(jso: JSONObject) {
        val title: String? = CFContactBase.optStringOrNull(jso, "title")
        val description: String? = CFContactBase.optStringOrNull(jso, "description")

        override fun toString(): String = "$title: $description"
    }
}
