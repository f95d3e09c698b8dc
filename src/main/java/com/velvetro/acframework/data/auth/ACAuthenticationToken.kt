/*
 * Holds an authentication token parsed from the server's JSON reply: the access token, its expiry
 * and the organisations it covers. The string constructor takes the object under the
 * 'authentication' key and fills the fields through fromJSON. fromJSON copies plain properties
 * shallowly and builds ACOrg entries from the 'orgs' array, and toJSON reverses this.
 * shouldntHaveExpired compares expires_at, in epoch seconds, with the current time.
 */
package com.velvetro.acframework.data.auth

import android.util.Log
import com.velvetro.acframework.json.JsonIgnore
import com.velvetro.acframework.json.JsonableBase
import com.velvetro.acframework.json.parseJSON
import java.util.ArrayList
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

class ACAuthenticationToken : JsonableBase {

    var access_token: String? = null
    var expires_at: Long = 0

    /**
     * Setting expires_in also sets expires_at to now plus that many seconds, so 3600 received at
     * epoch 1,000,000 gives 1,003,600; expiry is counted from parse time.
     */
    var expires_in: Int = 0
        set(se) {
            field = se
            expires_at = (Date().time / 1000) + expires_in.toLong()
        }

    var orgs: MutableList<ACOrg>? = null

    /**
     * orgCode and orgName both use only the first org, and JsonIgnore keeps them out of the JSON.
     */
    val orgCode: String?
        @JsonIgnore get() = if (orgs.isNullOrEmpty()) null else orgs?.get(0)?.org_code

    val orgName: String?
        @JsonIgnore get() = if (orgs.isNullOrEmpty()) null else orgs?.get(0)?.org_name

    /**
     * Parse failures are only logged, which leaves access_token null, and shouldntHaveExpired
     * treats that as expired.
     */
    constructor(jsonStr: String) {
        try {
            val jso = parseJSON(jsonStr)
            val jBody = jso.getJSONObject(PROP_AUTHENTICATION)
            this.fromJSON(jBody)
        } catch (e: Exception) {
            Log.e(TAG, e.message as String)
        }

    }

    fun getOrg(position: Int): ACOrg? {
        if (orgs != null && !orgs!!.isEmpty() && position >= 0 && position < orgs!!.size)
            return orgs!![position]
        return null
    }

    override fun toString(): String {
        return "token=$access_token expiresAt=$expires_at orgCode=$orgCode"
    }

    @JsonIgnore
    fun shouldntHaveExpired(): Boolean {
        val now = Date()
        Log.i(TAG, "shouldntHaveExpired():: expires_at=" + expires_at + ", current=" + (now.time / 1000).toInt())
        // A missing or empty access token counts as expired whatever expires_at holds.
        if (this.access_token == null || access_token!!.isEmpty()) {
            Log.e(TAG, "shouldntHaveExpired():: returning false")
            return false
        }
        Log.i(TAG, "shouldntHaveExpired():: returning " + (expires_at > (now.time / 1000).toInt()))
        return expires_at > (now.time / 1000).toInt()

    }

    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)

            // Without an 'orgs' key, orgs keeps its previous value, which is null for a new token.
            if (jso.has(PROP_ORGS)) {
                val jArray = jso.getJSONArray(PROP_ORGS)
                orgs = ArrayList(jArray.length())
                for (i in 0 until jArray.length()) {
                    val org = ACOrg()
                    org.fromJSON(jArray.getJSONObject(i))
                    orgs?.add(org)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun toJSON(): JSONObject {
        try {
            val jso = toJSONShallow()
            // Null orgs writes no 'orgs' key, while an empty list writes an empty array.
            if (orgs != null) {
                val jArray = JSONArray()
                if (orgs != null)
                    for (org in orgs!!) {
                        jArray.put(org.toJSON())
                    }
                jso.put(PROP_ORGS, jArray)
            }
            return jso
        } catch (e: Exception) {
            e.printStackTrace()
            return JSONObject()
        }
    }

    companion object {
        private val TAG = "ACAuthenticationToken"

        val PROP_ORGS = "orgs"
        private val PROP_AUTHENTICATION = "authentication"
    }
}
