/*
 * Shows a content-defined alert in a dialog and runs the action of the button the user picks.
 * execute looks up the alert named by resource, sets its title and message, and adds buttons. A
 * single button becomes the positive button, while two or more become list rows. Each choice,
 * cancel included, is logged as a select_from_alert event.
 */
package com.velvetro.ccframework.action

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItems
import com.velvetro.ccframework.CCHostActivity

public class CCShowAlertAction(ccHost: CCHostActivity):CCAction(ccHost,ACTION_TYPE_SHOW_ALERT) {
    companion object {
        const val ACTION_TYPE_SHOW_ALERT = "ccShowAlert"
        private const val TAG = "CCShowAlertAction"
    }
    /**
     * Kept as CCHostActivity so apiContentProvider and firebaseEvent can be reached without
     * casting.
     */
    protected var ccHost: CCHostActivity = ccHost
    var style: String = ""
    var resource: String? = null
    /**
     * Returns true only when resource is set and the alert is found; otherwise nothing is shown
     * and false is returned.
     */
    override fun execute(): Boolean {
        if (resource != null) {
            var alert = ccHost.apiContentProvider?.getApiAlert(resource!!)
            if (alert != null) {
                val dialog = MaterialDialog(ccHost)
                dialog.title(text = alert.title)
                dialog.message(text = alert.message)

                // One button is the dialog's positive button. Two or more are the rows of its list,
                // one row a button, since the dialog has a single positive button.
                if (alert.ccButtons.size > 1) {
                    // Titles map to rows by position, so the clicked index picks the same button
                    // from ccButtons; a missing title shows as an empty row.
                    dialog.listItems(items = alert.ccButtons.map { it.title ?: "" }) { _, index, _ ->
                        dialog.dismiss()
                        val btn = alert.ccButtons[index]
                        ccHost.firebaseEvent("select_from_alert", "title" to alert.title, "item" to (btn.title ?: ""))
                        btn.makeCCAction(ccHost).subclassAction.execute()
                    }
                } else for (btn in alert.ccButtons) {
                    dialog.positiveButton(text = btn.title) {
                        var action = btn.makeCCAction(ccHost)
                        ccHost.firebaseEvent("select_from_alert", "title" to alert.title, "item" to (btn.title ?: ""))
                        action.subclassAction.execute()
                    }
                }
                // Cancel only logs the choice and runs no action.
                dialog.negativeButton(text = alert.cancel_button_title) { ccHost.firebaseEvent("select_from_alert", "title" to alert.title, "item" to alert.cancel_button_title) }
                dialog.show()
                return true
            }
        }
        return false
    }
}
