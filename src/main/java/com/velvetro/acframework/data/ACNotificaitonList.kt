/*
 * Keeps at most MAX_LIST_SIZE notifications, ordered newest first by date, and stores them under
 * the "list" key in JSON. add rejects a notification that is already present, sorts the list,
 * tells every listener, then trims the oldest entries. fromJSON appends the parsed entries and
 * sorts them, but it does no duplicate check, no trimming and no listener calls.
 */
package com.velvetro.acframework.data

import android.util.Log

import com.velvetro.acframework.json.fromJsonShallow
import com.velvetro.acframework.json.toJsonShallow
import com.velvetro.acframework.json.Jsonable

import org.json.JSONArray
import org.json.JSONObject

class ACNotificaitonList : Jsonable {

    private val list = mutableListOf<ACNotification>()

    val size: Int
        get() = list.size

    operator fun get(pos: Int): ACNotification = list[pos]

    fun add(note: ACNotification): Boolean {
        // Duplicates are found with ACNotification's equality; a duplicate returns false and no
        // listener hears of it.
        if (!list.any { it == note }) {
            list.add(note)
            if (list.size > 1) {
                // Sort by newest
                list.sortByDescending { it.date }
            }
            // Listeners hear about the new note before trimming, so it can be dropped straight
            // away. With 100 entries, adding a note older than all of them sends add for that note
            // and then remove for the same note.
            listeners.forEach {
                it.add(note)
                it.viewedSizeChange()
            }
            // Drop the oldest entries, which sit at the end after sorting
            while (list.size > MAX_LIST_SIZE) {
                listeners.forEach {
                    it.remove(list[list.lastIndex])
                }
                list.removeAt(list.lastIndex)
            }
            return true
        }
        return false
    }

    /**
     * Marks every entry as viewed, then reports one viewed-size change to each listener.
     */
    fun setAllViewed() {
        list.forEach {
            it.viewed = true
        }
        listeners.forEach { it.viewedSizeChange() }
    }

    /**
     * The count is recomputed on every call by scanning the whole list.
     */
    fun getUnviewedSize() = list.count { !it.viewed }

    interface ACNotificationListener {
        fun add(note: ACNotification)
        fun remove(note: ACNotification)
        fun viewedSizeChange()
    }

    private val listeners = mutableListOf<ACNotificationListener>()

    fun addListener(listener: ACNotificationListener) = listeners.add(listener)

    fun removeListener(listener: ACNotificationListener) = listeners.remove(listener)

    override fun fromJSON(jso: JSONObject) {
        fromJsonShallow(this, jso)
        // getJSONArray throws JSONException when "list" is missing, and this method does not catch
        // it.
        val jsa = jso.getJSONArray(LIST)
        for (i in 0 until jsa.length()) {
            ACNotification().also {
                it.fromJSON(jsa.getJSONObject(i))
                list.add(it)
                Log.e(TAG, "Adding $it")
            }
        }
        if (list.size > 1) {
            // Sort by newest
            list.sortByDescending { it.date }
        }
    }

    override fun toJSON(): JSONObject {
        // When the shallow conversion gives null, an empty object is returned without the list.
        val jso = toJsonShallow(this) ?: return JSONObject()
        val jsa = JSONArray()
        list.forEach {
            jsa.put(it.toJSON())
        }
        jso.put(LIST, jsa)
        return jso
    }

    companion object {
        private const val TAG = "ACNotificationList"
        const val LIST = "list"

        const val MAX_LIST_SIZE = 100

        const val NOTIFICATION_LIST_FILE_NAME = "notifications.json"
    }
}
