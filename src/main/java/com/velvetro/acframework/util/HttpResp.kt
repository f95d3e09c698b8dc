/*
 * Holds the status code, message and body text of one HTTP exchange and parses the body into JSON
 * on demand. A parse failure is returned inside the JSON result rather than thrown.
 */
package com.velvetro.acframework.util

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

class HttpResp {
    var code: Int
    var msg: String
    var resp: String
    companion object {
        private val mod = "HttpResp"
        val NONE = 0
        val OK = 200
        val BAD_REQUEST = 400
        val UNAUTHORIZED = 401
        val FORBIDDEN = 403
        val NOT_FOUND = 404
        val INTERNAL_SERVER_ERROR = 500
    }

    /**
     * NONE (0) means no status was received.
     */
    constructor() {
        this.code = NONE
        this.msg = ""
        this.resp = ""
    }

    constructor(code: Int, msg: String, resp: String) {
        this.code = code
        this.msg = msg
        this.resp = resp
    }

    @Throws(JSONException::class)
    fun asJSONObject(): JSONObject {
        return try {
            // An empty or invalid body, or one that is an array, reaches the catch and yields
            // {"object-error": message}.
            JSONTokener(resp).nextValue() as JSONObject
        } catch (ex: Exception) {
            ex.printStackTrace()
            return JSONObject().put("object-error", ex.message)
        }
    }

    fun asJSONArray(): JSONArray {
        return try {
            JSONTokener(resp).nextValue() as JSONArray
        } catch (ex: Exception) {
            ex.printStackTrace()
            return JSONArray().put(ex.message)
        }
    }

    override fun toString(): String {
        // For example, code 404, msg "Not Found" and an empty resp give "404 Not Found ".
        return "$code $msg $resp"
    }
}
