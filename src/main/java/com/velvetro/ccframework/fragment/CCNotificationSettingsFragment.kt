/*
 * Builds a list of notification switches from the API menu picked by the notifications_menu
 * version, and seeds each switch from a saved JSON file of topic-to-boolean values. When the file
 * has no value for a topic, the element's shouldSubscribe flag is used, and otherwise the switch
 * starts off. On pause, every switch row is written back to that file. Only rows whose switch
 * changed call subscribe or unsubscribe for their topic.
 */
package com.velvetro.ccframework.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.R
import com.velvetro.acframework.data.ACSectionSwitchAdapter
import com.velvetro.acframework.data.ACSwitchData
import com.velvetro.acframework.getFileJson
import com.velvetro.acframework.putFileJson
import org.json.JSONObject

class CCNotificationSettingsFragment : CCBaseFragment() {

    /**
     * Holds section header titles and ACSwitchData rows in menu order, and stays null when there
     * is no host, so saveNotificationPrefs then does nothing.
     */
    var adapter: ACSectionSwitchAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(R.layout.ac_frag_notification_settings, container, false)

        val listView = view.findViewById<ListView>(R.id.list)

        // Without a host the inflated list is returned empty and no preferences are read or saved
        // later.
        if (ccHost == null) return view

        adapter = ACSectionSwitchAdapter(inflater, ccHost as ACHostActivity)
        listView.adapter = adapter

        val apiVer = ccHost?.apiContentProvider?.getApiVer()
        val notificationMenuVer = apiVer?.notifications_menu

        val apiContentProvider = ccHost?.apiContentProvider
        val menu = apiContentProvider?.getApiMenu(notificationMenuVer)

        // read current prefs
        val savedPrefs = readNotificationPrefs()

        // Each section adds its header title first, when it has one, and then one switch row per
        // element.
        menu?.sections?.forEach { sec ->
            sec.hdr_title?.let { adapter?.list?.add(it) }
            sec.elements?.forEach { ele ->
                var key = "missing"
                var displayTitle = "MISSING_TOPIC"
                ele.getValueByName("topic")?.asString()?.let { key = it }
                ele.title?.let { displayTitle = it }
                // A saved value takes precedence over shouldSubscribe; for example, saved false
                // with shouldSubscribe true shows the switch off.
                val saved = savedPrefs[key]
                if (saved == null) {
                    val data = ACSwitchData(key, displayTitle, false)
                    // check for enable
                    ele.getValueByName("shouldSubscribe")?.let {
                        data.enable = it.asBoolean()!!
                    }
                    adapter?.list?.add(data)
                }
                else {
                    adapter?.list?.add(ACSwitchData(key, displayTitle, saved))
                }
            }
        }

        return view
    }

    override fun onPause() {
        super.onPause()
        // Saving here persists changes and updates subscriptions each time the fragment leaves the
        // foreground.
        saveNotificationPrefs()
    }

    companion object {
        private const val TAG = "CCNotifSettingsFrag"
        private const val FILE_NAME = "notificationPrefs.json"
    }

    /**
     * Returns an empty map when there is no host or no stored object, so every switch then falls
     * back to its element defaults.
     */
    private fun readNotificationPrefs():MutableMap<String, Boolean> {
        val map = mutableMapOf<String, Boolean>()
        val obj = ccHost?.getFileJson(FILE_NAME)
        obj?.keys()?.forEach { map[it] = obj.getBoolean(it)}
        return map
    }

    private fun saveNotificationPrefs() {
        try {
            adapter?.let {
                val newObj = JSONObject()
                //getting the list you created from the adapter
                for (i in 0 until it.count) {
                    val item = it.getItem(i)
                    //adding the key (TOPIC) and the value (true/false)
                    if (item is ACSwitchData) {
                        // add the file json
                        newObj.put(item.key, item.enable)
                        // change prefs if the switch has changed
                        if (item.changed) {
                            if (item.enable) acHost?.subscribeToTopic(item.key)
                            else acHost?.unsubscribeToTopic(item.key)
                        }
                    }
                }

                // The whole file is replaced, so topics no longer in the menu drop out of it; an
                // exception in the loop skips this write.
                ccHost?.putFileJson(FILE_NAME, newObj)
            }
        }
        catch (e: Exception) {
            // The failure is logged and shown to the user, but subscription calls already made in
            // the loop are not undone.
            Log.e(TAG, e.message?:"no message available")
            toast("Error Updating Preferences: ${e.message}")
        }
    }
}
