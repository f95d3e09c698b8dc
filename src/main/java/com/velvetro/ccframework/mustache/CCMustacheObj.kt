package com.velvetro.ccframework.mustache

import com.velvetro.acframework.mustache.ACMustacheObj
import com.velvetro.acframework.mustache.ACMustacheStyle
import com.velvetro.ccframework.CCHostActivity

/**
 * The object CCAPI web view screens (config/mustache/master.mustache with the template's
 * "ccstyle" and "body" partials) are rendered with. Their style partial reads the host's fonts and
 * colors through mustacheStyle.
 */
class CCMustacheObj(ccHost: CCHostActivity) : ACMustacheObj() {

    init {
        mustacheStyle = ACMustacheStyle(ccHost)
    }
}
