package com.velvetro.acframework.mustache

/**
 * Base of the objects Mustache templates are rendered with. Templates read fonts and colors
 * through mustacheStyle, which stays null until a subclass sets it.
 */
open class ACMustacheObj {
    var mustacheStyle: ACMustacheStyle? = null
}
