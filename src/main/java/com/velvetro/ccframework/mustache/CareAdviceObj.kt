/*
 * Gathers the values a mustache care-advice template shows. Init finds the topic last viewed in
 * the host's encounter and builds a title from that topic's title through a localized string. It
 * copies the topic's advice text and footer, then adds localized button labels, fixed share and
 * menu link targets, and icon class names.
 */
package com.velvetro.ccframework.mustache

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.mustache.ACMustacheObj
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.symptomchecker.data.content.SCTopic

class CareAdviceObj internal constructor(mHost: ACHostActivity) : ACMustacheObj() {

    private var host: CCHostActivity? = mHost as? CCHostActivity
    private var topic: SCTopic?
    var title: String?
    var text: String?
    var footer: String?
    var menuTitle: String?
    var shareTitle: String?
    var href_share: String?
    var href_menu: String?
    var shareIcon: String?
    var menuIcon: String?

    init {
        val provider = host?.scContentProvider
        // Topic stays null unless the host is a CCHostActivity with a content provider; with no
        // last-viewed topic, id "0" is looked up.
        topic =
                if (host != null && provider != null) provider.getTopic(host?.encounter?.getLastSCETopicViewed()?.id ?: "0")
                else null
        mustacheStyle = CareAdviceStyle(host)
        title = host?.getFlexibleString(R.string.with_context_care_advice_for, topic?.title ?: "")
        text = topic?.advice?.getAdjustedText()
        footer = topic?.advice?.footer
        menuTitle = mHost.getString(R.string.btn_main_menu)
        shareTitle = mHost.getString(R.string.btn_share_care_advice)
        href_share = "share"
        href_menu = "menu"
        shareIcon = "fa-share-square-o"
        menuIcon = "fa-th"
    }

    companion object {
        private val TAG = "CareAdviceObj"
    }
}
