/*
 * Adds one switch, keyed "important", to the section/switch adapter. Its title comes from a string
 * resource and its starting state from host.notificaitonsEnabled. getView re-applies the title and
 * checked state after the base binding.
 */
package com.velvetro.acframework.data

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.R

class ACNotificationSettingsAdapter(inflater: LayoutInflater, val host: ACHostActivity) :
        ACSectionSwitchAdapter(inflater, host) {
    init {
        list.add(ACSwitchData(IMPORTANT_KEY, host.getString(R.string.important_notices), host.notificaitonsEnabled))
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        val v = super.getView(position, convertView, parent)
        if (v != null) {
            val switch = v.findViewById<Switch>(R.id.switch_widget)
            val item = list[position]
            if (item is ACSwitchData) {
                switch.text = item.title
                switch.isChecked = item.enable
                if (item.key == IMPORTANT_KEY) {
                    // This replaces the click listener the base set, so tapping this switch opens
                    // the host's notification settings. It does not write the new checked state
                    // back through set.
                    switch.setOnClickListener {
                        host.gotoNotificationSettings()
                    }
                }
            }
        }
        return v
    }

    companion object {
        private const val TAG = "ACNotifSettingsAdapter"
        protected const val IMPORTANT_KEY = "important"
    }
}
