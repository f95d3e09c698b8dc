package com.velvetro.acframework

import android.app.Application

/**
 * The application class of apps built on this framework (named in the manifest). The view models
 * read the app's files and assets through it.
 */
open class ACApplication : Application()
