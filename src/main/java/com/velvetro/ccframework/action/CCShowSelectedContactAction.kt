package com.velvetro.ccframework.action

import android.widget.Toast

import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R

/**
 * Shows the contact the user selected as theirs (for example their clinic), under its stored
 * label. When no contact is selected the user is told so in a toast.
 */
public class CCShowSelectedContactAction(private val ccHost: CCHostActivity) : CCAction(ccHost, ACTION_TYPE_SHOW_SELECTED_CONTACT) {
    companion object {
        const val ACTION_TYPE_SHOW_SELECTED_CONTACT = "showSelContact"
    }

    override fun execute(): Boolean {
        val selectedContact = ccHost.ccPrefsHelper?.getSelectedContact()
        // "EMPTY" in any of the three fields marks no usable selected contact.
        if (selectedContact == null
                || selectedContact.contactId == "EMPTY"
                || selectedContact.label == "EMPTY"
                || selectedContact.templateId == "EMPTY") {
            Toast.makeText(ccHost, ccHost.getString(R.string.toast_no_selected_contact), Toast.LENGTH_LONG).show()
            return false
        }
        val showAction = ACShowViewAction(ccHost)
        showAction.view = "CCSelectableContact"
        showAction.resource = selectedContact.contactId
        showAction.template = selectedContact.templateId
        showAction.title = selectedContact.label
        return showAction.execute()
    }
}
