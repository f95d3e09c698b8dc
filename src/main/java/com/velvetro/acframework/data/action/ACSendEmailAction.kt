/*
 * Opens a mail app through a chooser, using a mailto uri built from the recipient lists, subject
 * and message. The add methods grow comma-separated recipient strings. Callers set those fields
 * first and call execute last, which fills in a null subject or message before encoding.
 */
package com.velvetro.acframework.data.action

import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.text.HtmlCompat
import com.velvetro.acframework.ACHostActivity

/**
 * Action that opens a mail app with the configured recipients, subject and message.
 */
class ACSendEmailAction constructor(host: ACHostActivity) : ACAction(host, ACTION_TYPE_SEND_EMAIL) {
    var subject: String? = null
    var message: String? = null
    var toRecipients: String? = null
    var ccRecipients: String? = null
    var bccRecipients: String? = null

    /**
     * Sets the list to the first address and appends each later one after a comma, e.g. adding a@x
     * then b@y gives "a@x,b@y"; the cc and bcc methods follow the same rule.
     */
    fun addToRecipient(email: String) {
        if (toRecipients == null) {
            toRecipients = email
        } else {
            toRecipients += ",$email"
        }
    }

    fun addCcRecipient(email: String) {
        if (ccRecipients == null) {
            ccRecipients = email
        } else {
            ccRecipients += ",$email"
        }
    }

    fun addBccRecipient(email: String) {
        if (bccRecipients == null) {
            bccRecipients = email
        } else {
            bccRecipients += ",$email"
        }
    }

    /** See base doc for more details  */
    override fun execute(): Boolean {

        try {
            // make sure we are a valid mailto with no null string values
            if (message == null) message = " "
            if (subject == null) subject = ""
            val uri = StringBuilder(255)
            uri.append("mailto:")
            if (toRecipients != null) uri.append(toRecipients)

            // Only the subject and body go through Uri.encode; to, cc and bcc are appended as
            // given. With to "a@x" and subject "Hi there" the uri starts
            // "mailto:a@x?subject=Hi%20there".
            uri.append("?subject=").append(Uri.encode(subject))
            if (ccRecipients != null) uri.append("&cc=").append(ccRecipients)
            if (bccRecipients != null) uri.append("&bcc=").append(bccRecipients)
            // The message is read as HTML and reduced to its plain text before encoding, so markup
            // tags are not sent in the body.
            if (message != null) uri.append("&body=").append(Uri.encode(HtmlCompat.fromHtml(message!!, 0).toString()))
            Log.i(TAG, "" + uri)
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(uri.toString()))
            host.startActivity(Intent.createChooser(intent, "Send Mail..."))
        } catch (ex: Exception) {
            toast("Failed to Send Email " + ex.message)
            ex.printStackTrace()
        }

        // failures are only reported through the toast, so always report success.
        return true
    }

    companion object {
        private const val TAG = "ACSendEmailAction"
        const val ACTION_TYPE_SEND_EMAIL = "sendEmail"
    }

}
