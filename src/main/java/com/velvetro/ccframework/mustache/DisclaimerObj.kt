package com.velvetro.ccframework.mustache

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.mustache.ACMustacheObj
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.symptomchecker.data.content.SCSpecialTopic

class DisclaimerObj internal constructor(mHost: ACHostActivity) : ACMustacheObj() {

    /**
     * A non-CC host leaves title and text null, since the provider lookup is skipped.
     */
    private var host: CCHostActivity? = mHost as? CCHostActivity
    private var mTopic: SCSpecialTopic?
    var title: String?
    var text: String?
    var copyright: String? = null

    init {
        mustacheStyle = DisclaimerStyle(host)
        // Fixed special-topic id; a missing entry leaves title and text null.
        mTopic = host?.scContentProvider?.getSpecialTopic("317")
        title = mTopic?.title
        text = mTopic?.text
    }

    companion object {
        private val TAG = "DisclaimerObj"
    }
}
