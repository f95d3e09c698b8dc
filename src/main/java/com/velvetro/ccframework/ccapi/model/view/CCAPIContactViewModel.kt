/*
 * Builds a display model for one contact by resolving a view template against it. The second
 * constructor runs each template string through getTemplatedString. That method maps a
 * whole-string "$name" placeholder to the matching contact property, returns other strings
 * unchanged, and yields null for unknown placeholders. Buttons and fields are resolved the same
 * way and kept only when their required texts and every non-null value resolve. Image file names
 * are built from the contact's image definitions.
 */
package com.velvetro.ccframework.ccapi.model.view

import com.google.gson.Gson

open class CCAPIContactViewModel {

    var contact: CCAPIContact? = null
    var template: CCAPIContactViewTemplate? = null

    var name: String? = null
    var title: String? = null
    var subtitle: String? = null
    var description: String? = null

    var message: String? = null

    var filename_img_hero: String? = null
    var filename_img_thumbnail: String? = null

    var buttons: MutableList<CCAPIElement> = mutableListOf()
    var fields: MutableList<CCAPIElement> = mutableListOf()

    /**
     * No-argument form leaves contact and template null, every text null and both lists empty.
     */
    constructor()

    /**
     * Resolves every template string against the contact. The button and field elements are
     * copies of the template's, so the template keeps its placeholders for the next contact.
     */
    constructor(contact: CCAPIContact, template: CCAPIContactViewTemplate) {

        this.contact = contact
        this.template = template

        this.name = getTemplatedString(template.name, contact)

        this.title = getTemplatedString(template.title, contact)
        this.subtitle = getTemplatedString(template.subtitle, contact)
        this.description = getTemplatedString(template.description, contact)

        this.message = getTemplatedString(template.message, contact)

        try {
            // The hero name comes from image2_def and the thumbnail from image_def, joined as iid,
            // a dot and ext. For example, iid 42 with ext png gives "42.png". A missing definition
            // gives null.
            filename_img_hero = contact.image2_def?.let { "${it.iid}.${it.ext}" }
        } catch (e: Exception) {
            filename_img_hero = null
        }

        try {
            filename_img_thumbnail = contact.image_def?.let { "${it.iid}.${it.ext}" }
        } catch (e: Exception) {
            filename_img_thumbnail = null
        }

        // Clearing leaves the list holding only this template's resolved buttons, in template
        // order. A null template button list leaves it empty.
        buttons.clear()
        template.buttons?.map { Gson().fromJson(Gson().toJson(it), CCAPIElement::class.java) }?.forEach {
            it.title = getTemplatedString(it.title, contact)
            var buttonIsValid = true
            // A title that is an unknown placeholder, or that names a null contact property,
            // resolves to null and drops the whole button.
            if (it.title == null) {
                buttonIsValid = false
            } else {
                val newValues: MutableList<CCAPIValue> = mutableListOf()
                it.values.forEach { v ->
                    v.value?.let {
                        v.value = getTemplatedString(v.value, contact)
                        if (v.value == null) {
                            buttonIsValid = false
                        }
                    }
                    newValues.add(v)
                }
                // newValues holds the same value objects in the same order, so this only swaps the
                // list instance.
                it.values = newValues
            }

            if (buttonIsValid) {
                buttons.add(it)
            }
        }

        fields.clear()
        template.fields?.map { Gson().fromJson(Gson().toJson(it), CCAPIElement::class.java) }?.forEach {
            it.title = getTemplatedString(it.title, contact)
            it.subtitle = getTemplatedString(it.subtitle, contact)
            var fieldIsValid = true
            // Fields are stricter than buttons: both title and subtitle must resolve to non-null,
            // so a template field with no subtitle is always dropped.
            if (it.title == null || it.subtitle == null) {
                fieldIsValid = false
            } else {
                val newValues: MutableList<CCAPIValue> = mutableListOf()
                it.values.forEach { v ->
                    v.value?.let {
                        v.value = getTemplatedString(v.value, contact)
                        if (v.value == null) {
                            fieldIsValid = false
                        }
                    }
                    newValues.add(v)
                }
                it.values = newValues
            }

            // Values are resolved before this check, even for a field that is then discarded.
            if (fieldIsValid) {
                fields.add(it)
            }
        }

    }

    /**
     * Resolves a string only when the entire input is a known placeholder. A string that does not
     * start with "$", such as "Call $office_phone", is returned unchanged. A string that starts
     * with "$" but is not an exact key, such as "$office_phone ext", returns null.
     */
    private fun getTemplatedString(input: String?, contact: CCAPIContact): String? {
        try {

            if (input == null) return null
            if (!input.startsWith("$")) return input

            // Each case returns the contact property as stored, so a null property gives null just
            // as an unknown key does.
            return when (input) {

                "\$iid" -> contact.iid
                "\$type" -> contact.type
                "\$sub_type" -> contact.sub_type
                "\$ext_id" -> contact.ext_id
                "\$ext_id2" -> contact.ext_id2

                "\$first_name" -> contact.first_name
                "\$last_name" -> contact.last_name
                "\$middle_name" -> contact.middle_name
                "\$salutation" -> contact.salutation
                "\$suffix" -> contact.suffix
                "\$title" -> contact.title
                "\$short_title" -> contact.short_title
                "\$degree" -> contact.degree

                "\$address" -> contact.address
                "\$address2" -> contact.address2
                "\$city" -> contact.city
                "\$state" -> contact.state
                "\$zip" -> contact.zip
                "\$zip4" -> contact.zip4

                "\$hours" -> contact.hours
                "\$insurance" -> contact.insurance
                "\$specialties" -> contact.specialties
                "\$notes" -> contact.notes
                "\$office_locations" -> contact.office_locations
                "\$address_returns" -> contact.address_returns

                "\$email" -> contact.email
                "\$office_phone" -> contact.office_phone
                "\$mobile_phone" -> contact.mobile_phone
                "\$home_phone" -> contact.home_phone
                "\$other_phone" -> contact.other_phone

                "\$url1" -> contact.url1
                "\$url2" -> contact.url2
                "\$url3" -> contact.url3

                "\$image_url" -> contact.image_url
                "\$image_url2" -> contact.image_url2
                "\$latitude" -> contact.latitude
                "\$longitude" -> contact.longitude
                "\$custom_map_url" -> contact.custom_map_url
                "\$custom_map_url2" -> contact.custom_map_url2

                "\$message" -> contact.message
                "\$description" -> contact.description
                "\$subtitle" -> contact.subtitle
                "\$tags" -> contact.tags

                "\$cust1" -> contact.cust1
                "\$cust2" -> contact.cust2
                "\$cust3" -> contact.cust3
                "\$cust4" -> contact.cust4
                "\$cust5" -> contact.cust5
                "\$cust6" -> contact.cust6
                "\$cust7" -> contact.cust7
                "\$cust8" -> contact.cust8

                else -> {
                    null
                }
            }

        } catch (e: Exception) {
            // The exception is printed and control falls through to the null return below.
            e.printStackTrace()
        }

        return null

    }

    companion object {

        private const val TAG = "CCAPIContactViewModel"

    }

}
