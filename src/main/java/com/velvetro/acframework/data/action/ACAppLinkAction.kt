package com.velvetro.acframework.data.action

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.velvetro.acframework.ACHostActivity

/**
 * Action that opens another app: first through its deep-link url, then by launching the package,
 * then through the web url and finally through the market listing.
 */
class ACAppLinkAction constructor(host: ACHostActivity) : ACAction(host, ACTION_TYPE_APP_LINK) {

    var iosUrl: String? = null
    var androidUrl: String? = null
    var url: String? = null

    var iosAppId: String? = null
    var androidPackageName: String? = null

    /** See base doc for more details  */
    override fun execute(): Boolean {
        // just handle this as a normal deep-link url
        // this is for example applink-app://launchapp?parm=value or applink-app://string&parm=value
        try {
            // A null androidUrl makes Uri.parse throw, and an unhandled scheme throws
            // ActivityNotFoundException; both fall through to the next attempt.
            host.startActivity(
                    Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(androidUrl)
                    )
            )
            return true
        } catch (x: Exception) {
            // fall through and try an alternative option
        }

        // just try to launch the app
        try {
            // Each fallback has its own try so an exception in one still lets the later ones run.
            if (this.openApp()) {
                return true
            }
        } catch (x: Exception) { }


        // now just try to launch the url
        try {
            // A null url makes ACOpenURLAction return false, moving on to the market listing.
            val action = ACOpenURLAction(host)
            action.url = this.url
            if (action.execute()) {
                return true
            }
        } catch (x: Exception) { }


        // finally fall back to the market listing of the package.
        try {
            if (this.launchMarket()) {
                return true
            }
        } catch (x: Exception) { }

        // Reached only when all four attempts failed.
        return false
    }

    /** Tries to just open the app, if it can find a package id  */
    private fun openApp(): Boolean {
        if (androidPackageName == null) return false

        val pak = host.packageManager
        try {
            // Null when no launchable activity exists for the package, for example when it is not
            // installed.
            val intent = pak.getLaunchIntentForPackage(androidPackageName!!) ?: return false
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            host.startActivity(intent)
            return true
        } catch (e: ActivityNotFoundException) {
            return false
        }
    }

    /** Here we try to launch the google market apk to find the application  */
    private fun launchMarket(): Boolean {
        if (androidPackageName == null) return false
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.data = Uri.parse("market://details?id=$androidPackageName")
            host.startActivity(intent)
            return true
        } catch (x: Exception) {
            // that went sideways.
            toast("" + x.message)
        }


        return false
    }

    companion object {
        const val ACTION_TYPE_APP_LINK = "appLink"
    }

}
