package com.velvetro.acframework.analytics

import android.os.Bundle

/** Builds a Firebase event: its name and a bundle of string parameters. */
class ACFirebaseEventBundler private constructor(private val name: String, private val bundle: Bundle) {

    fun getName(): String = name

    fun getBundle(): Bundle = bundle

    companion object {
        fun from(name: String, vararg values: Pair<String, String?>): ACFirebaseEventBundler {
            val bundle = Bundle()
            values.forEach { (key, value) -> bundle.putString(key, value) }
            return ACFirebaseEventBundler(name, bundle)
        }
    }
}
