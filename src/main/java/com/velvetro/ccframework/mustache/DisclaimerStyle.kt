package com.velvetro.ccframework.mustache

import com.velvetro.acframework.mustache.ACMustacheStyle
import com.velvetro.ccframework.CCHostActivity

/**
 * Fonts and colors for the disclaimer template, read from the host's typeface manager and color
 * resources. A null host leaves only the font defaults set.
 */
class DisclaimerStyle(host: CCHostActivity?) : ACMustacheStyle(host)
