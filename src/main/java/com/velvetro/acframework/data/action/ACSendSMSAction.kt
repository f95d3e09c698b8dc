/*
 * Opens a messaging app with a recipient and message body filled in. execute turns a null
 * recipient or message into an empty string, builds an sms: view intent and puts the message in
 * the sms_body extra.
 */
package com.velvetro.acframework.data.action

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Telephony
import com.velvetro.acframework.ACHostActivity

class ACSendSMSAction constructor(host: ACHostActivity) : ACAction(host, ACTION_TYPE_SEND_SMS) {

    var message: String? = null
    var recipient: String? = null

    override fun execute(): Boolean {
        // Without this, a null recipient would be concatenated as the text "null" in the uri.
        if (recipient == null) recipient = ""
        var smsIntent = Intent (Intent.ACTION_VIEW, Uri.parse("sms:" + recipient))

        if (message == null) message = ""
        smsIntent.putExtra("sms_body", message)
        host.startActivity(smsIntent)

        return true
    }

    private fun sendWithDefaultApp(): Boolean {
        val smsIntent: Intent
        // On KitKat and later the message goes by SENDTO to the default SMS package when one is
        // set, and to any matching app otherwise. Older releases use a VIEW intent of the mms-sms
        // type, with address and body as extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // at least KitKat
            val defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(host)
            smsIntent = Intent(
                Intent.ACTION_SENDTO,
                Uri.parse("smsto:" + Uri.encode("5550100000"))
            )
            smsIntent.putExtra("sms_body", message)
            if (defaultSmsPackageName != null) { // Can be null in case that there is no default, then the user would be able to choose
                // any app that support this intent.
                smsIntent.setPackage(defaultSmsPackageName)
            }
        } else {
            smsIntent = Intent(Intent.ACTION_VIEW)
            smsIntent.type = "vnd.android-dir/mms-sms"
            smsIntent.putExtra("address", "5550100000")
            smsIntent.putExtra("sms_body", message)
        }
        host.startActivity(smsIntent)
        return true
    }


    companion object {
        val ACTION_TYPE_SEND_SMS = "sendSMS"
    }


}
