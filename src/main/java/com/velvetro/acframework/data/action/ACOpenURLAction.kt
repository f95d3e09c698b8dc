package com.velvetro.acframework.data.action

import android.content.Intent
import android.net.Uri
import android.util.Log
import com.velvetro.acframework.ACHostActivity

/**
 * Action that opens the configured url in a browser activity.
 */
class ACOpenURLAction constructor(host: ACHostActivity) : ACAction(host, ACTION_TYPE_OPEN_URL) {

    var url: String? = null

    /** See base doc for more details  */
    override fun execute(): Boolean {

        // A null url or no matching activity throws inside loadInBrowser; it is logged and
        // reported as false so callers can fall through.
        try {
            loadInBrowser(url)
            return true
        } catch (ex: Exception) {
            Log.e(TAG, "" + ex.message)
        }

        return false
    }

    /** Loads the specified url in a browser activity.  */
    private fun loadInBrowser(url: String?) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        host.startActivity(intent)

    }

    companion object {
        private const val TAG = "ACOpenURLAction"
        /**
         * Must match the value getSubclassAction compares the type against.
         */
        val ACTION_TYPE_OPEN_URL = "openURL"
    }
}
