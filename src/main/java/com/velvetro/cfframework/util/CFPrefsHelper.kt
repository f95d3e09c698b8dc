/*
 * Keeps a favorites list of contact stubs as one JSON array string in the host's private
 * "HostActivity" preferences. Every public call re-reads and parses that string through
 * getMutableList, edits the copy, then writes the whole array back through writeList, so nothing
 * is cached between calls. A stored "EMPTY", whether the key is absent or clearList set it, reads
 * as an empty list.
 */
package com.velvetro.cfframework.util

import android.content.Context
import androidx.core.content.edit
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.cfframework.model.CFContact
import com.google.gson.JsonSyntaxException
import org.json.JSONArray

class CFPrefsHelper(val ccHost: CCHostActivity) {

    companion object {
        private const val CF_FAVORITES_KEY = "savedfavorites"
        private const val TAG = "CFPrefsHelper"
    }

    /**
     * Ids are matched as text, so 42L is compared as "42" and a null id as "null".
     */
    fun isFavorited(id: Long?):Boolean {
        return isFavorited(id.toString())
    }

    fun isFavorited(id: String?):Boolean {
        val list = getMutableList()
        for(contact in list) {
            if(contact.id == id) {
                return true
            }
        }
        return false
    }

    /**
     * Only id, title and subtitle are kept; a null title or subtitle is stored as "".
     */
    fun saveFavorite(contact: CFContact) {
        val stub = CFContactStub()
        stub.id = contact.id.toString()
        stub.subtitle = contact.subtitle ?: ""
        stub.title = contact.title ?: ""
        saveFavorite(stub)
    }

    fun saveFavorite(stub: CFContactStub) {

        val list = getMutableList()

        // An id already present leaves the list unchanged, so saving twice never adds a duplicate;
        // the unchanged list is still written.
        for(test in list) {
            if(stub.id == test.id) {
                writeList(list)
                return
            }
        }

        list.add(stub)
        writeList(list)
    }

    fun removeFavorite(id: Long?) {
        removeFavorite(id.toString())
    }

    fun removeFavorite(id: String) {
        val list = getMutableList()
        // Drops every entry with this id; an unknown id rewrites the list as it was.
        list.removeAll { it.id == id }
        writeList(list)
    }

    val list: List<CFContactStub>
        get() = getMutableList().toList()

    private fun getMutableList(): MutableList<CFContactStub> {
        val prefs = ccHost.getSharedPreferences("HostActivity", Context.MODE_PRIVATE)
        // "EMPTY" is both the default for a missing key and the marker clearList writes.
        val favoritesJson = prefs.getString(CF_FAVORITES_KEY, "EMPTY")
        return if (favoritesJson == "EMPTY") {
            arrayListOf()
        } else {
            val list: MutableList<CFContactStub> = arrayListOf()
            try {
                val favoritesArray = JSONArray(favoritesJson)
                val favoritesCount = favoritesArray.length()
                var i = 0
                // Guards the do-while, which would otherwise read index 0 of an empty array.
                if (favoritesCount > 0) {
                    do {
                        list.add(CFContactStub(favoritesArray.getJSONObject(i)))
                        i++
                    } while (i < favoritesCount)
                }
            } catch (ex: JsonSyntaxException) {
                ex.printStackTrace()
            }
            list
        }
    }

    private fun writeList(data: List<CFContactStub>) {
        val prefs = ccHost.getSharedPreferences("HostActivity", Context.MODE_PRIVATE)
        prefs.edit {
            val favoritesArray = JSONArray()
            for(contact in data) {
                favoritesArray.put(contact.toJSON())
            }
            // Replaces the stored value wholesale, so an emptied list is stored as "[]" rather
            // than "EMPTY".
            putString(CF_FAVORITES_KEY, favoritesArray.toString())
        }
    }

    fun clearList() {
        val prefs = ccHost.getSharedPreferences("HostActivity", Context.MODE_PRIVATE)
        prefs.edit {
            putString(CF_FAVORITES_KEY, "EMPTY")
        }
    }
}
