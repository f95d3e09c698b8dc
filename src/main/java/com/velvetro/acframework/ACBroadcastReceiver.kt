/*
 * Turns a broadcast intent's extras into an ACNotification and shows it as a short-lived alert on
 * the host activity. onReceive hands every intent to processMessage, which the companion also
 * exposes so that callers can pass an intent directly. An empty notification is logged and
 * dropped, and one the host's notificationList does not accept is dropped silently. Any exception
 * along the way is logged and swallowed.
 */
package com.velvetro.acframework

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log

import com.velvetro.acframework.data.ACActionElement
import com.velvetro.acframework.data.ACAlert
import com.velvetro.acframework.data.ACElementLayout
import com.velvetro.acframework.data.ACNotification
import com.velvetro.acframework.data.action.ACAction
import com.velvetro.acframework.data.action.ACOpenURLAction
import com.velvetro.acframework.data.action.ACShowAlertAction

class ACBroadcastReceiver(val host: ACHostActivity) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        processMessage(intent, host)
    }

    companion object {
        private const val TAG = "ACBroadcastReceiver"

        fun processMessage(intent: Intent?, host: ACHostActivity) {
            try {
                val notification = noteFromBundle(intent?.extras)

                if (notification.isEmpty()) {
                    Log.e(TAG, "The Note from the broadcast event was empty")
                    return
                }

                // The add call also acts as a gate, so an alert is shown only after a successful
                // add.
                if (!host.notificationList.add(notification)) {
                    return
                }

                var action = ACShowAlertAction(host)
                var alert: ACAlert = action.alert
                alert.title = notification.title
                alert.message = notification.message
                // The data-payload icon wins over the notification icon. For example, data_icon
                // null and icon "x" gives "x", and both null gives "".
                alert.icon = notification.data_icon ?: notification.icon ?: ""
                // A non-blank url takes priority and action is then ignored. If both are blank,
                // the alert carries only the dismiss button.
                if (notification.url.isNullOrBlank()) {
                    if (!notification.action.isNullOrBlank()) {
                        var button = ACActionElement(host)
                        var openAction = ACAction(host)
                        // The action string is parsed by a generic ACAction, and the button
                        // receives its resolved subclassAction.
                        openAction.fromURLString(notification.action)
                        button.action = openAction.subclassAction
                        val layout = ACElementLayout()
                        layout.title = host.getString(R.string.open_now)
                        button.layout = layout
                        alert.buttons.add(button)
                    }
                } else {
                    var button = ACActionElement(host)
                    var openAction = ACOpenURLAction(host)
                    openAction.url = notification.url
                    button.action = openAction
                    val layout = ACElementLayout()
                    layout.title = host.getString(R.string.open_now)
                    button.layout = layout
                    alert.buttons.add(button)
                }
                alert.cancel_button_title = host.getString(R.string.dismiss)
                // Every alert setting, including this fixed timeout, must be in place before
                // execute() is called.
                alert.timeout = 4000L
                action.execute()
            } catch (e: Exception) {
                Log.e(TAG, e.message.toString())
            }
        }

        /**
         * Missing keys leave title and message as "" and the other fields null. A null bundle
         * yields a default ACNotification.
         */
        private fun noteFromBundle(ext: Bundle?): ACNotification {
            val notification = ACNotification()

            ext?.let {
                notification.title = it.getString("title") ?: ""
                notification.message = it.getString("message") ?: ""
                notification.icon = it.getString("icon")
                notification.data_icon = it.getString("data_icon")
                notification.action = it.getString("action")
                notification.url = it.getString("url")
            }

            return notification
        }
    }
}
