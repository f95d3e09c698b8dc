package com.velvetro.acframework

import android.app.Application
import com.google.firebase.FirebaseApp

/**
 * The application class of apps built on this framework (named in the manifest). The view models
 * read the app's files and assets through it.
 */
open class ACApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Firebase from the app's own settings (google_app_id, google_api_key, ... in the string
        // resources); an app that Firebase's init provider already started is kept.
        FirebaseApp.initializeApp(this)
    }
}
