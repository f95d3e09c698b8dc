/*
 * Keeps the user's selected contact as three strings in the private "HostActivity" shared
 * preferences, with "EMPTY" marking no selection. setSelectedContact writes the id, template and
 * label, clearSelectedContact resets all three to "EMPTY", and getSelectedContact reads them back.
 * hasSelectedContact and isSelectedContact count a selection only when neither id nor template is
 * "EMPTY". validateSelectedContact clears a pair where exactly one value is null, then clears the
 * selection if the content provider no longer returns both the contact and its template.
 */
package com.velvetro.ccframework.util

import android.content.Context
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.ccapi.CCAPIContentProvider

/**
 * A helper class to allow handling of shared preferences
 */
class CCPrefsHelper(
        var ccHost: CCHostActivity) {

    // sets user's selected clinic
    fun setSelectedContact(mContact: SelectedContact) {
        val prefs = ccHost.getSharedPreferences("HostActivity", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putString("SelectedContact", mContact.contactId)
        editor.putString("SelectedContactTemplate", mContact.templateId)
        editor.putString("SelectedContactLabel", mContact.label)
        // apply() updates the in-memory preferences at once and writes to disk later, so reads in
        // this class right after see the new values.
        editor.apply()
    }

    // clear clinic
    fun clearSelectedContact() {

        val prefs = ccHost.getSharedPreferences("HostActivity", Context.MODE_PRIVATE)

        val editor = prefs.edit()
        // Writes the marker rather than removing keys; the label also becomes "EMPTY", so
        // getSelectedContact then returns "EMPTY" for it, and its "Clinic" default applies only
        // when the key was never written.
        editor.putString("SelectedContact", "EMPTY")
        editor.putString("SelectedContactTemplate", "EMPTY")
        editor.putString("SelectedContactLabel", "EMPTY")
        editor.apply()
    }

    // get selected contact
    fun getSelectedContact(): SelectedContact {
        val prefs = ccHost.getSharedPreferences("HostActivity", Context.MODE_PRIVATE)
        return SelectedContact(prefs.getString("SelectedContact", "EMPTY"), prefs.getString("SelectedContactTemplate", "EMPTY"), prefs.getString("SelectedContactLabel", "Clinic"))
    }


    // has clinic selected
    fun hasSelectedContact(): Boolean {
        val prefs = ccHost.getSharedPreferences("HostActivity", Context.MODE_PRIVATE)

        val contactId = prefs.getString("SelectedContact", "EMPTY")
        val templateId = prefs.getString("SelectedContactTemplate", "EMPTY")

        // Both values must be set; an id of "42" with a template of "EMPTY" counts as no
        // selection.
        return !(contactId == "EMPTY" || templateId == "EMPTY")
    }

    // is the given contact the selected clinic
    fun isSelectedContact(mContact: SelectedContact): Boolean {
        val contactId = mContact.contactId
        val templateId = mContact.templateId
        val prefs = ccHost.getSharedPreferences("HostActivity", Context.MODE_PRIVATE)

        val contactIdCur = prefs.getString("SelectedContact", "EMPTY")
        val templateIdCur = prefs.getString("SelectedContactTemplate", "EMPTY")

        // A contact whose own fields are "EMPTY" never matches, since the stored pair must first
        // be non-"EMPTY".
        return !(contactIdCur == "EMPTY" || templateIdCur == "EMPTY") && contactIdCur == contactId && templateIdCur == templateId
    }

    // check if existing clinic selection is still ok
    fun validateSelectedContact(mContentProvider: CCAPIContentProvider?) {
        // check its there
        val prefsContact = getSelectedContact()
        // fix partial values
        if (prefsContact.contactId != null && prefsContact.templateId == null) {
            clearSelectedContact()
        } else if (prefsContact.contactId == null && prefsContact.templateId != null) {
            clearSelectedContact()
        }

        // Re-reads the preferences after any clear above, so a cleared partial pair skips the
        // provider check.
        val hasContact = hasSelectedContact()
        if (hasContact) {
            // check the contact and its template can still be retrieved from the content provider
            val isValid = isContactStillValid(getSelectedContact(), mContentProvider)

            if (!isValid) {
                clearSelectedContact()
            }
        }
    }

    // validates a contact
    private fun isContactStillValid(mContact: SelectedContact, ccApiContentProvider: CCAPIContentProvider?): Boolean {
        // With a null provider both lookups yield null, so any existing selection is judged
        // invalid and cleared.
        val contact = ccApiContentProvider?.getApiContact(mContact.contactId)
        val template = ccApiContentProvider?.getApiContactViewTemplate(mContact.templateId)

        return contact != null && template != null
    }

}
