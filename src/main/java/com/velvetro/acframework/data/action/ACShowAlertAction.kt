package com.velvetro.acframework.data.action

import android.os.CountDownTimer

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItems
import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.data.ACAlert
import org.json.JSONObject

class ACShowAlertAction(host: ACHostActivity): ACAction(host, ACTION_TYPE_SHOW_ALERT) {

    companion object {
        const val ACTION_TYPE_SHOW_ALERT = "acShowAlert"
        private const val TAG = ""
    }

    val alert: ACAlert = ACAlert(host)

    /** The alert comes from the action's own JSON; each button gets the action its JSON names. */
    override fun fromJSON(jso: JSONObject) {
        super.fromJSON(jso)
        alert.fromJSON(jso)
        alert.buttons.forEach { it.action = it.getAction(host) }
    }

    override fun execute(): Boolean {
        val dialog = MaterialDialog(host)
        dialog.title(text = alert.title)
        dialog.message(text = alert.message)

        // One entry is the dialog's positive button. Two or more are the rows of its list, one row
        // an entry, since the dialog has a single positive button.
        if (alert.buttons.size > 1) {
            dialog.listItems(items = alert.buttons.map { it.layout?.title ?: "" }) { _, index, _ ->
                dialog.dismiss()
                alert.buttons[index].action?.execute()
            }
        } else for (button in alert.buttons) {
            dialog.positiveButton(text = button.layout?.title ?: "") {
                button.action?.execute()
            }
        }

        // A cancel button is added only when a title is given; its callback does nothing beyond
        // the button's own handling.
        if (alert.cancel_button_title.length > 0) {
            dialog.negativeButton(text = alert.cancel_button_title) {

            }
        }

        // Dismiss the dialog automatically once the timeout elapses
        if (alert.timeout > 0) {
            // The interval equals the timeout, so the timer fires once, after alert.timeout
            // milliseconds.
            val timer = object: CountDownTimer(alert.timeout, alert.timeout) {
                override fun onTick(millisUntilFinished: Long) {
                }

                override fun onFinish() {
                    // The timer is never cancelled, so it can fire after the host is gone.
                    if (host.isDestroyed)
                        return
                    dialog.dismiss()
                }
            }
            timer.start()

        }
        dialog.show()
        return true
    }
}
