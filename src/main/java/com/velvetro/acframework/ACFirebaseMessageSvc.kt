/*
 * Receives Firebase Cloud Messaging callbacks and relays each incoming message inside the app as a
 * local broadcast with action AC_NOTIFY_INTENT_ACTION. The LocalBroadcastManager is obtained in
 * onCreate, so a message handled while it is still null is not relayed. Notification fields and
 * the data keys action, icon and url are copied into fixed extra names that ACBroadcastReceiver
 * reads back. The other callbacks mostly log and then delegate to the superclass.
 */
package com.velvetro.acframework

import android.content.Intent
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

open class ACFirebaseMessageSvc : FirebaseMessagingService() {
    var broadcaster: LocalBroadcastManager? = null

    init {
        Log.i(TAG, "ACFirebase service init")
    }

    override fun onCreate() {
        super.onCreate()
        broadcaster = LocalBroadcastManager.getInstance(this)
    }

    override fun onDeletedMessages() {
        Log.i(TAG, "onDeletedMessages")
        super.onDeletedMessages()
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        try {
            Log.i(TAG, "onMessageRecieved " + remoteMessage.notification?.body)
            // If broadcaster is null, nothing is broadcast, but the superclass is still called.
            broadcaster?.apply {
                val intent = Intent(ACHostActivity.AC_NOTIFY_INTENT_ACTION)
                // Each extra sits in its own try so that one failure does not stop the rest.
                // Absent fields are put as null extras.
                try {
                    intent.putExtra("title", remoteMessage.notification?.title)
                } catch (e: Exception) {
                    Log.e(TAG, e.message.toString())
                }
                try {
                    intent.putExtra("message", remoteMessage.notification?.body)
                } catch (e: Exception) {
                    Log.e(TAG, e.message.toString())
                }
                try {
                    intent.putExtra("color", remoteMessage.notification?.color)
                } catch (e: Exception) {
                    Log.e(TAG, e.message.toString())
                }
                try {
                    intent.putExtra("icon", remoteMessage.notification?.icon)
                } catch (e: Exception) {
                    Log.e(TAG, e.message.toString())
                }
                try {
                    intent.putExtra("sound", remoteMessage.notification?.sound)
                } catch (e: Exception) {
                    Log.e(TAG, e.message.toString())
                }
                try {
                    intent.putExtra("action", remoteMessage.data["action"])
                } catch (e: Exception) {
                    Log.e(TAG, e.message.toString())
                }
                // The data "icon" goes under data_icon to keep it apart from the notification
                // icon, and the receiver prefers it.
                try {
                    intent.putExtra("data_icon", remoteMessage.data["icon"])
                } catch (e: Exception) {
                    Log.e(TAG, e.message.toString())
                }
                try {
                    intent.putExtra("url", remoteMessage.data["url"])
                } catch (e: Exception) {
                    Log.e(TAG, e.message.toString())
                }

                // The intent is sent only after all extras have been attempted.
                sendBroadcast(intent)
            }
            super.onMessageReceived(remoteMessage)
        } catch (e: Exception) {
            Log.e(TAG, e.message + " : Error MessageSvc.onMessageReceived")
        }
    }

    override fun onMessageSent(msgId: String) {
        Log.i(TAG, "onMessageSent " + msgId)
        super.onMessageSent(msgId)
    }

    override fun onNewToken(tok: String) {
        try {
            // The current token is fetched asynchronously instead of using tok, and only success
            // or failure is logged.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.e(TAG, "getToken failed", task.exception)
                } else {
                    // The registration token itself is not logged
                    Log.i(TAG, "Firebase onNewToken: token received")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "onNewToken Exception: " + e.message)
        }

        // The superclass is called whether or not the token request could be started.
        super.onNewToken(tok)
    }

    override fun onSendError(msgId: String, ex: Exception) {
        Log.e(TAG, "onSendError $msgId $ex")
        super.onSendError(msgId, ex)
    }

    companion object {
        private const val TAG = "ACFirebaseMessageSvc"
    }
}
