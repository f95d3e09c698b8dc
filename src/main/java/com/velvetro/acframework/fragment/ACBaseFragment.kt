/*
 * Common base for framework fragments. When attached, it keeps the hosting ACHostActivity and
 * routes navigation-bar, title, back, analytics and toast calls through it, and each of these does
 * nothing without a host. The title comes from the ShowViewAction that opens the fragment, and
 * onResume pushes it to the host unless the fragment is presented modally or as an overlay.
 */
package com.velvetro.acframework.fragment

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.data.action.ACShowViewAction

open class ACBaseFragment : Fragment() {
    protected var acHost: ACHostActivity? = null

    var navMode: NavMode = NavMode.PUSH

    var title: String = ""
    var showViewAction: ACShowViewAction? = null
        set(action) {
            field = action
            try {
                if (action != null && action.title != null) {
                    this.title = action.title ?: ""
                }
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }

        }
    /**
     * Defaults to -1 until a value is assigned.
     */
    var stackId: Int = -1
    /**
     * Used as the log tag; subclasses override it so that log lines name the concrete fragment.
     */
    open val backstackTag: String = "ACBaseFragment"


    enum class NavMode {

        ROOT,
        PUSH,
        PRESENT,
        PRESENT_OVERLAY
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val parent = super.onCreateView(inflater, container, savedInstanceState)

        // Reapplies the action's title at view creation, overwriting any title set directly; a
        // null action title becomes "".
        val act = showViewAction
        if (act != null) {
            title = act.title ?: ""
        }

        return parent
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Reads the fragment's activity rather than the passed context, which is available once
        // super.onAttach has run.
        val act = activity
        if (act is ACHostActivity) {
            acHost = act
        }
        Log.d(backstackTag, "onAttach(Context)::")
    }


    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        val act = getActivity()
        if (act is ACHostActivity) {
            acHost = act
        }
        Log.d(backstackTag, "onAttach(Activity)::")
    }

    open fun reload() {
        Log.e(backstackTag, "Must override ACBaseFragment.reload() in subclassed fragment!")
    }

    override fun onResume() {
        super.onResume()

        // set view title if present or fragment title
        val act = showViewAction
        // Grouped as (action mode is "present") or (navMode is PRESENT_OVERLAY). Either case
        // leaves the host's nav bar and title as they are. Otherwise the nav bar is shown and the
        // title is set only when it is non-empty.
        if (act != null && act.mode != null && act.mode.equals ( "present")
            || navMode === NavMode.PRESENT_OVERLAY
        ) {
            // don't change
        } else {
            if (this.acHost != null) {
                this.acHost!!.showNavBar(true)
            }
            if (title != null && title.isNotEmpty() && this.acHost != null) {
                this.acHost!!.setTitle(title)
            }
        }
    }


    fun close() {
        if (acHost != null) {
            acHost!!.onBackPressed()
        }
    }

    /**
     * Always returns true.
     */
    fun onBackPressed(): Boolean {
        return true
    }


    protected fun analyticsScreenView(name: String) {
        if (acHost != null) {
            acHost!!.firebaseScreen(name)
        }
    }

    protected fun analyticsEvent(category: String, action: String, label: String) {
        if (acHost != null) {
            acHost!!.firebaseEvent(category, "action" to action, "label" to label)
        }
    }


    protected fun toast(t: String) {
        // isAdded guards against toasting from a fragment that has been detached but still holds
        // its host reference.
        if (acHost == null || !isAdded) {
            Log.e(backstackTag, "toast():: Cannot create toast null host:$t")
        } else {
            Toast.makeText(acHost, t, Toast.LENGTH_LONG).show()
        }
    }

    companion object {
        const val TAG = "ACBAseFragment"

        /**
         * Returns true as soon as any argument is null. It returns false when none are null or
         * when no arguments are passed.
         */
        protected fun isAnyObjectNull(vararg objects: Any?): Boolean {
            var result = false
            for (o in objects) {
                if (o == null) {
                    result = true
                    break
                }
            }
            return result
        }
    }
}
