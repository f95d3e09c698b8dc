/*
 * Holds a parsed authorization token: the access token, its expiry, the org code, the user id, the
 * roles and the org privileges. The string constructor takes the "authorization" object from the
 * JSON and hands it to fromJSON. fromJSON relies on the inherited shallow copy for the simple
 * fields and reads the two string lists itself. toJSON reverses this. shouldntHaveExpired compares
 * the stored absolute expiry with the current clock.
 */
package com.velvetro.acframework.data.auth

import android.util.Log
import com.velvetro.acframework.json.JsonableBase
import com.velvetro.acframework.json.createJSONArray
import com.velvetro.acframework.json.getStringArray
import com.velvetro.acframework.json.parseJSON
import org.json.JSONObject
import java.util.Date

class ACAuthorizationToken : JsonableBase {

    /**
     * When parsing fails or the "authorization" key is missing, the error is only logged and the
     * object keeps its defaults, so shouldntHaveExpired then returns false.
     */
    constructor(jsonStr: String) {

        try {
            val jso = parseJSON(jsonStr).getJSONObject(PROP_AUTHORIZATION)
            fromJSON(jso)
        } catch (e: Exception) {
            Log.e(ACAuthorizationToken.TAG, "" + e.message)
        }

    }

    var access_token: String? = null
    /**
     * Seconds since the epoch; 0 until set, which reads as already expired.
     */
    var expires_at: Long = 0
        private set
    /**
     * Setting this stamps expires_at relative to the moment of assignment. For example, 3600 set
     * at 1000000 gives expires_at 1003600. Whichever of this setter or setExpires_at runs last
     * decides the stored expiry.
     */
    var expires_in: Int = 0
        set(value) {
            field = value
            // absolute expiry in seconds since the epoch
            expires_at = Date().time / 1000 + value
        }
    var org_code: String? = null
    private var role_list: List<String>? = null
    private var org_privileges: List<String>? = null
    var user_id: String? = null
    private var username: String? = null

    fun setExpires_at(expires_at: Int) {
        this.expires_at = expires_at.toLong()
    }

    fun getRole_list(): List<String>? {
        return role_list
    }

    fun getOrg_privileges(): List<String>? {
        return org_privileges
    }

    /**
     * Returns true only for a non-empty access_token whose expires_at is strictly later than the
     * current time in whole seconds. With expires_at 1003600, it is true at 1003599 and false at
     * 1003600.
     */
    fun shouldntHaveExpired(): Boolean {

        val d = Date()

        val c = (d.time / 1000).toInt()

        Log.i(
            ACAuthorizationToken.TAG, "shouldntHaveExpired():: expires_at=" + expires_at + ", current="
                    + c
        )

        if (access_token == null
            || (access_token as String).isEmpty()
        ) {
            Log.e(ACAuthorizationToken.TAG, "shouldntHaveExpired():: returning false")
            return false
        }


        Log.i(ACAuthorizationToken.TAG, "shouldntHaveExpired():: returning " + (expires_at > (d.time / 1000).toInt()))
        return expires_at > (d.time / 1000).toInt()
    }

    override fun toString(): String {
        // Calling shouldntHaveExpired here also writes its log lines each time the token is
        // printed.
        return "token=$access_token expiresAt=$expires_at userId=$user_id shouldntHaveExpired=${shouldntHaveExpired()}"
    }

    //
    // JsonableBase
    //
    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)

            // Each list is replaced only when its key is present, so a missing key keeps whatever
            // list the object already had.
            if (jso.has(PROP_ROLE_LIST)) {
                role_list = getStringArray(jso, PROP_ROLE_LIST)
            }
            if (jso.has(PROP_ORG_PRIVILEGES)) {
                org_privileges = getStringArray(jso, PROP_ORG_PRIVILEGES)
            }
        } catch (e: Exception) {
            Log.e(ACAuthorizationToken.TAG, e.message as String)
        }

    }

    override fun toJSON(): JSONObject {
        try {
            val jso = super.toJSONShallow()

            // Local copies let the null checks smart-cast the mutable properties. A null list is
            // left out of the JSON rather than written as null.
            val role_list = this.role_list
            if (role_list != null) {
                jso.put(PROP_ROLE_LIST, createJSONArray(role_list))
            }
            val org_privileges = this.org_privileges
            if (org_privileges != null) {
                jso.put(PROP_ORG_PRIVILEGES, createJSONArray(org_privileges))
            }

            return jso
        } catch (e: Exception) {
            // On failure the caller gets an empty object, not a partial one.
            Log.e(ACAuthorizationToken.TAG, "" + e.message)
            return JSONObject()
        }

    }

    companion object {

        private val TAG = "ACAuthorizationToken"

        private val PROP_AUTHORIZATION = "authorization"
        private val PROP_ROLE_LIST = "role_list"
        private val PROP_ORG_PRIVILEGES = "org_privileges"
    }

}
