/*
 * Holds the fields of one contact as mutable properties, almost all nullable strings that start
 * out null. Two helpers turn the street, city, state and postal fields into a single address
 * string, either on one line or split across lines. Both return null when none of those fields
 * yields any text.
 */
package com.velvetro.ccframework.ccapi.model.view

/**
 * CCAPIContact holds the fields of a contact.
 * Unlike many other CCAPI components, this one is not extended from a generic model object.
 */
class CCAPIContact {
    companion object {
        private const val TAG = "CCAPIContact"
    }

    var iid: String? = null
    var type: String? = null
    var sub_type: String? = null
    var active: Boolean = false
    var title: String? = null
    var degree: String? = null
    var subtitle: String? = null
    var short_title: String? = null
    var ext_id: String? = null
    var ext_id2: String? = null
    var salutation: String? = null
    var first_name: String? = null
    var middle_name: String? = null
    var last_name: String? = null
    var suffix: String? = null
    var office_phone: String? = null
    var home_phone: String? = null
    var mobile_phone: String? = null
    var other_phone: String? = null
    var office_locations: String? = null
    var address: String? = null
    var address2: String? = null
    var address_returns: String? = null
    var city: String? = null
    var state: String? = null
    var zip: String? = null
    var zip4: String? = null
    var custom_map_url: String? = null
    var custom_map_url2: String? = null
    var email: String? = null
    var latitude: String? = null
    var longitude: String? = null
    var hours: String? = null
    var message: String? = null
    var url1: String? = null
    var url2: String? = null
    var url3: String? = null
    var image_def: CCAPIImageDef? = null
    var image2_def: CCAPIImageDef? = null
    var image_id: Int = 0
    var image2_id: Int = 0
    var image_url: String? = null
    var image_url2: String? = null
    var description: String? = null
    var notes: String? = null
    var specialties: String? = null
    var insurance: String? = null
    var cust1: String? = null
    var cust2: String? = null
    var cust3: String? = null
    var cust4: String? = null
    var cust5: String? = null
    var cust6: String? = null
    var cust7: String? = null
    var cust8: String? = null
    var tags: String? = null

    // Some convenience methods:
    fun buildMapAddress(): String? {
        val sb = StringBuilder()
        if (this.address != null) {
            sb.append("${this.address} ")
        }
        if (this.address2 != null) {
            sb.append("${this.address2} ")
        }
        when {
            // A comma goes between city and state only when both are set, e.g. "Springfield, IL ".
            this.city != null && this.state != null ->
                sb.append("${this.city}, ${this.state} ")
            this.city != null -> {
                sb.append("${this.city} ")
            }
            this.state != null -> {
                sb.append("${this.state} ")
            }
        }
        when {
            // At most one postal value is appended: zip4 is used only when zip is null.
            this.zip != null -> {
                sb.append(this.zip)
            }
            this.zip4 != null -> {
                sb.append(this.zip4)
            }
        }
        // Trimming removes the trailing separator. When every address field is null, the builder
        // stays empty and the method returns null rather than "".
        return "${sb.toString().trim { it <= ' ' }}".ifEmpty { null }
    }

    /**
     * Builds the same parts as buildMapAddress, but address and address2 each end with a newline,
     * so the street lines sit above the city, state and zip line. For example: "1
     * Main\nSpringfield, IL 12345".
     */
    fun buildFormattedMapAddress(): String? {
        val sb = StringBuilder()
        if (this.address != null) {
            sb.append("${this.address}\n")
        }
        if (this.address2 != null) {
            sb.append("${this.address2}\n")
        }
        when {
            this.city != null && this.state != null ->
                sb.append("${this.city}, ${this.state} ")
            this.city != null -> {
                sb.append("${this.city} ")
            }
            this.state != null -> {
                sb.append("${this.state} ")
            }
        }
        when {
            this.zip != null -> {
                sb.append(this.zip)
            }
            this.zip4 != null -> {
                sb.append(this.zip4)
            }
        }
        // Trimming also drops a trailing newline when only street lines are set, so "1 Main\n"
        // becomes "1 Main".
        return "${sb.toString().trim { it <= ' ' }}".ifEmpty { null }
    }
}
