/*
 * Lists the notification settings through an ACNotificationSettingsAdapter that is built in
 * onCreateView and built again on each onResume. Both steps need acHost, so a missing host at
 * creation leaves the list without an adapter until a later resume finds one.
 */
package com.velvetro.acframework.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import com.velvetro.acframework.R
import com.velvetro.acframework.data.ACNotificationSettingsAdapter

class ACNotificationSettingsFragment : ACBaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedState: Bundle?): View? {
        super.onCreateView(inflater, container, savedState)
        val rootView = inflater.inflate(R.layout.ac_frag_notification_settings, container, false)
        val list = rootView.findViewById<ListView>(R.id.list)
        acHost?.let { host ->
            val adapter = ACNotificationSettingsAdapter(inflater, host)
            list.adapter = adapter
        }
        return rootView
    }

    override fun onResume() {
        super.onResume()
        // A new adapter reads the setting as it is now, e.g. back from the system settings.
        acHost?.let { host -> view?.findViewById<ListView>(R.id.list)?.adapter = ACNotificationSettingsAdapter(layoutInflater, host) }
    }
}
