package com.velvetro.ccframework.ccapi.model.view

/**
 * A web view screen, read with Gson from cc/<lang>/mustache/<id>.json. Its style and body are the
 * "ccstyle" and "body" partials of config/mustache/master.mustache.
 */
class CCAPIMustacheTemplate {
    var title: String? = null
    var style: String? = null
    var body: String? = null
}
