/*
 * Open, empty launch activity base whose companion holds a shared SLEEP_TIME constant.
 */
package com.velvetro.acframework

import androidx.appcompat.app.AppCompatActivity

open class ACLaunchActivity : AppCompatActivity() {
    companion object {
        private val TAG = "Launch Activity"
        val SLEEP_TIME = 1200L
    }
}
