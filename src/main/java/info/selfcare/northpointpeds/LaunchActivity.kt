/*
 * Shows a full-screen splash, then opens HostActivity from a background thread after a fixed
 * delay. The launch intent's extras are passed along, and the splash then finishes itself.
 */
package info.selfcare.northpointpeds

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Window
import android.view.WindowManager

import com.velvetro.acframework.ACLaunchActivity

class LaunchActivity : ACLaunchActivity() {

    companion object {
        private const val TAG = "LaunchActivity"

        const val SLEEP_TIME_LONGER = 1500L
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set full screen
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The no-title request and these flags come before setContentView, which Android requires
        // for window features.
        this.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        this.setContentView(R.layout.splash)

        // Extras are taken from the launching intent here and handed to the thread, so
        // HostActivity gets the same payload.
        val launcher = IntentLauncher(this.intent?.extras)
        // Logs each extra's value at error level.
        intent?.extras?.keySet()?.forEach { e -> Log.e(TAG, "e: " + intent?.extras?.get(e)) }
        launcher.start()
    }


    private inner class IntentLauncher(val extras: Bundle?) : Thread() {

        /**
         * Sleep for some time and then start new activity.
         */
        override fun run() {
            try {
                // Waits 1500 ms; an interrupt only ends the wait early.
                Thread.sleep(SLEEP_TIME_LONGER)
            } catch (e: Exception) {
            }
            // Back during the delay has finished the splash; the app is not opened then.
            if (this@LaunchActivity.isFinishing) return

            // Start main activity
            val intent = Intent(this@LaunchActivity, HostActivity::class.java)

            // With null extras, HostActivity starts with none.
            extras?.let { intent.putExtras(it) }
            this@LaunchActivity.startActivity(intent)
            // Finishing removes the splash, so Back from HostActivity does not return to it.
            this@LaunchActivity.finish()
        }

    }
}
