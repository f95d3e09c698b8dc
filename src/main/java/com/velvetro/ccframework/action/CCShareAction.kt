package com.velvetro.ccframework.action

import android.content.Intent

import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R

/**
 * Shares a text through the system share sheet. The text is the element's "message" value, or a
 * recommendation of this app with its store link when there is none. The element's title heads
 * the share sheet.
 */
public class CCShareAction(private val ccHost: CCHostActivity) : CCAction(ccHost, ACTION_TYPE_SHARE) {
    companion object {
        const val ACTION_TYPE_SHARE = "share"
    }

    var title: String? = null
    var message: String? = null

    override fun execute(): Boolean {
        val appName = ccHost.getString(R.string.app_long_name)
        val text = message ?: ccHost.getString(R.string.with_context_share_app_message, appName,
                "https://play.google.com/store/apps/details?id=" + ccHost.packageName)
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_SUBJECT, appName)
        intent.putExtra(Intent.EXTRA_TEXT, text)
        ccHost.startActivity(Intent.createChooser(intent, title))
        return true
    }
}
