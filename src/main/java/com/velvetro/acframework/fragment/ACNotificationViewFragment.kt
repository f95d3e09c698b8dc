package com.velvetro.acframework.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import com.velvetro.acframework.R
import com.velvetro.acframework.data.ACNotificationAdapter
import com.velvetro.acframework.data.action.ACAction
import com.velvetro.acframework.data.action.ACOpenURLAction

/**
 * Displays the list of notifications.
 */

open class ACNotificationViewFragment : ACBaseFragment() {
    companion object {
        private const val TAG = "ACNotificationViewFrag"

        /**
         * The screen view name.
         */
        const val SCREEN_VIEW_NAME = "ACNotificationView"
    }

    /**
     * Assigned only when a host is present. If acHost is null in onCreateView, reading it later
     * throws.
     */
    lateinit var adapter: ACNotificationAdapter

    /**
     * This is called when the fragment is about to be intially displayed in
     * the user interface
     *
     * @param inflater The layout inflater
     * @param container The layout container
     * @param savedState The saved instance state
     * @return The view for this fragment
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedState: Bundle?): View? {
        super.onCreateView(inflater, container, savedState)
        Log.e(TAG, "Create Notification View")
        val rootView = inflater.inflate(R.layout.ac_frag_notification, container, false)

        val list = rootView.findViewById<ListView>(R.id.list)
        acHost?.let { host ->
            adapter = ACNotificationAdapter(inflater, host)
            list.adapter = adapter
            host.setTitle("Notifications")
            // Click listener
            list.setOnItemClickListener { parent, view, position, id ->
                val notificaiton = adapter.getNotificaiton(position)
                if (notificaiton.url != null) {
                    val action = ACOpenURLAction(host)
                    action.url = notificaiton.url
                    action.execute()
                } else if (notificaiton.action != null) {
                    val genericAction = ACAction(host)
                    genericAction.fromURLString(notificaiton.action)
                    val action = genericAction.subclassAction
                    action.execute()
                }
                // Logged for every tapped notification, whether or not an action ran.
                host.firebaseEvent("select_from_notification_feed", "title" to notificaiton.title, "message" to notificaiton.message)
            }
        }
        return rootView
    }

    /**
     * Every return to this screen marks all notifications as viewed.
     */
    override fun onResume() {
        super.onResume()
        acHost?.let { host ->
            val nList = host.notificationList
            nList?.setAllViewed()
        }
    }
}
