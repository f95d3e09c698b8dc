package com.velvetro.ccframework.util

/**
 * The contact the user picked as theirs (for example their clinic), as stored in the preferences:
 * the contact id, the id of the template that shows it, and the label it is shown under. "EMPTY"
 * in a field means nothing is stored there.
 */
class SelectedContact(var contactId: String?, var templateId: String?, var label: String?)
