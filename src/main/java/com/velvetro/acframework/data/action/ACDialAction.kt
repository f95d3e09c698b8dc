package com.velvetro.acframework.data.action

import android.content.Intent
import android.net.Uri
import com.velvetro.acframework.ACHostActivity

class ACDialAction constructor(host: ACHostActivity) : ACAction(host, ACTION_TYPE_DIAL) {
    var phone: String? = null

    /** See base doc for more details  */
    override fun execute(): Boolean {
        // intent
        val intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("tel:" + phone)
        )
        // An exception from startActivity, such as no matching activity, is not caught here and
        // reaches the caller.
        host.startActivity(intent)

        // the result of the intent is not checked, so always report success.
        return true
    }

    companion object {
        const val ACTION_TYPE_DIAL = "dial"
    }

}
