/*
 * Shows a fragment for a view action. The fragment is obtained once from the host's view factory,
 * linked back to this action, and passed to the host with a navigation mode chosen from the mode
 * string. JSON reading and writing cover only the shallow fields, and any exception there is
 * logged rather than thrown.
 */
package com.velvetro.acframework.data.action

import android.util.Log

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.nav.ACTransactionConfig

import org.json.JSONObject

class ACShowViewAction : ACAction {
    companion object {
        const val MODE_PUSH = "push"
        const val MODE_PRESENT = "present"
        const val MODE_ROOT = "root"
        const val MODE_OVERLAY = "overlay"

        private const val TAG = "ACShowViewAction"
        val ACTION_TYPE_SHOW_VIEW = "showView"
    }

    constructor(host: ACHostActivity) : super(host, ACTION_TYPE_SHOW_VIEW)

    var title: String? = null
    var mode: String? = null
    var view: String? = null
    var resource: String? = null
    var template: String? = null
    var fragment: ACBaseFragment? = null

    override fun fromJSON(jso: JSONObject) {
        try {
            // The JSON is stored before parsing, so it is kept even if fromJSONShallow throws.
            this.jso = jso
            fromJSONShallow(jso)
        }
        catch (e: Exception) {
            Log.e(TAG, e.message.toString())
        }
    }

    override fun toJSON(): JSONObject {
        try {
            return toJSONShallow()
        }
        catch (e: Exception) {
            Log.e(TAG, e.message.toString())
            // When serialization fails, callers get an empty object instead of an exception.
            return JSONObject()
        }
    }

    override fun execute(): Boolean {
        // The fragment is cached, so later executions reuse the same instance without calling the
        // factory again.
        if (fragment == null) {
            fragment = host.viewFactory?.getView(this)

            if (fragment == null) {
                Log.e(TAG, "could not get fragment for " + view)
                return false
            }

            fragment?.showViewAction = this
        }

        // The fallback is written back to the field, so later executions also push.
        if (mode == null) {
            Log.e(TAG, "mode was null, changing to push! $view : ${fragment?.tag}")
            mode = MODE_PUSH
        }

        // Overlay and any unknown mode reach only the log branch and still return true.
        when (mode) {
            MODE_PRESENT -> host.showFragment(fragment, ACTransactionConfig(navMode = ACBaseFragment.NavMode.PRESENT))
            MODE_PUSH -> host.showFragment(fragment, ACTransactionConfig(navMode = ACBaseFragment.NavMode.PUSH))
            MODE_ROOT -> host.showFragment(fragment, ACTransactionConfig(navMode = ACBaseFragment.NavMode.ROOT))
            else -> Log.e(TAG, "Unimplemented view mode: $mode")
        }

        return true
    }
}
