/*
 * Counts how often each string key is used and keeps the counts in a JSON file named by name in
 * the RUNTIME directory. The constructor loads that file. Every change through increment,
 * decrement, clear or clearAll is written straight back by saveFile, which saves the whole list.
 * keys reads the list sorted by count, most used first. fromJSON and toJSON map the list to and
 * from a JSON array under the key list.
 */
package com.velvetro.acframework.data

import android.content.Context
import android.util.Log

import com.velvetro.acframework.json.JsonableBase

import java.util.ArrayList
import java.util.Collections

import org.json.JSONArray
import org.json.JSONObject

/**
 * Filename:    ACFrequentlyUsed
 * Project:     ACFramework
 */

class ACFrequentlyUsed(val ctx: Context, val name: String) : JsonableBase() {
    private var list: MutableList<Tuple> = ArrayList()

    /**
     * Sorts the stored list in place, so later scans of the list also see this order; tuples with
     * a null key are skipped.
     */
    val keys: List<String>
        get() {
            val keyArray = mutableListOf<String>()
            try {
                Collections.sort(list, UsesComparer())
                for (tuple in list) {
                    tuple.key?.let { keyArray.add(it) }
                }
            } catch (e: Exception) {
                Log.i(TAG, "No Frequently Used")
            }
            return keyArray
        }

    /**
     * If loading fails, the error is only printed and the list starts empty.
     */
    init {
        try {
            load(ctx, FREQ_USED_DIRECTORY, name)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun getUsedCount(key: String): Int {
        try {
            for (tuple in list) {
                if (tuple.key == key) {
                    return tuple.uses
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // -1 means the key is absent, because a stored count can itself be 0 or less after
        // decrement.
        return -1
    }

    /**
     * An unseen key is added at 0 and then raised, so its first increment gives 1.
     */
    fun increment(key: String) {
        try {
            var tuple = list.find {it.key == key}
            if (tuple == null) {
                tuple = Tuple(key, 0)
                list.add(tuple)
            }

            tuple.inc()
            saveFile()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * An unseen key is added here too, so decrementing it leaves a stored count of -1.
     */
    fun decrement(key: String) {
        try {
            var tuple = list.find {it.key == key}
            if (tuple == null) {
                tuple = Tuple(key, 0)
                this.list.add(tuple)
            }

            tuple.dec()
            saveFile()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun clear(key: String) {
        try {
            val tuple = list.find {it.key == key}
            if (tuple != null) {
                list.remove(tuple)
            }
            // The file is written even when the key was absent.
            saveFile()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun clearAll() {
        try {
            list = ArrayList()
            saveFile()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    protected fun saveFile() {
        Log.e(TAG, "" + toJSON().toString(4))
        Log.e(TAG, FREQ_USED_DIRECTORY + " " + name)
        save(ctx, FREQ_USED_DIRECTORY, name)
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)
            // Without a list key, the current list is kept rather than emptied.
            if (jso.has(PROP_LIST)) {
                val jsa:JSONArray = jso.getJSONArray(PROP_LIST)
                list = ArrayList(jsa.length())
                for (i in 0 until jsa.length()) {
                    list.add(Tuple(jsa.getJSONObject(i)))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun toJSON(): JSONObject {
        try {
            val jso:JSONObject = toJSONShallow()
            val jsa:JSONArray = JSONArray()
            for (t in list) {
                jsa.put(t.toJSON())
            }
            jso.put(PROP_LIST, jsa)
            return jso
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return JSONObject()
    }

    // Sorts by use count, most used first
    protected inner class UsesComparer : Comparator<Tuple> {
        override fun compare(o1: Tuple, o2: Tuple): Int {

            val one = o1.uses
            val two = o2.uses
            // For uses 5 and 2 this gives 2 - 5 = -3, so the tuple with 5 sorts first.
            return two - one
        }
    }

    protected inner class Tuple : JsonableBase {
        var key: String? = null
        var uses: Int = 0

        constructor() {}

        constructor(jso: JSONObject) {
            this.fromJSON(jso)
        }

        constructor(key: String, uses: Int) {
            this.key = key
            this.uses = uses
        }

        /**
         * Returns the count from before the change: with uses 3, inc returns 3 and leaves 4, and
         * dec works the same way downward.
         */
        fun inc(): Int {
            return uses++
        }

        fun dec(): Int {
            return uses--
        }
    }

    companion object {

        private const val TAG = "ACFrequentlyUsed"
        private const val FREQ_USED_DIRECTORY = "RUNTIME"

        private const val PROP_LIST = "list"
    }
}
