/*
 * Prepares a mustache initial-disclaimer view from a fixed special topic, adjusting its wording
 * before copying its title and text.
 */
package com.velvetro.ccframework.mustache

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.mustache.ACMustacheObj
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.symptomchecker.data.content.SCSpecialTopic

class InitialDisclaimerObj internal constructor(acHost: ACHostActivity) : ACMustacheObj() {

    var title: String? = null
    private var host: CCHostActivity? = acHost as? CCHostActivity
    private var mTopic: SCSpecialTopic? = null
    var text: String? = null
    var copyright: String? = null

    init {
        // With a host that is not a CCHostActivity, no style is assigned here, and title and text
        // stay null.
        if (host != null) {
            mustacheStyle = InitialDisclaimerStyle(host)
            mTopic = host?.scContentProvider?.getSpecialTopic("317s")
            // Unless isPeds is set, each occurrence of one localized phrase in the topic text is
            // replaced by another, changing the returned topic object itself.
            if (!host!!.isPeds) {
                mTopic?.let {
                    it.text = it.text?.replace(
                            host!!.getString(R.string.with_context_initial_disclaimer_your),
                            host!!.getString(R.string.with_context_initial_disclaimer_you_or_your))
                }
            }
            title = mTopic?.title
            text = mTopic?.text
        }
    }
}
