/*
 * Splits a URI string into protocol, action and decoded query parameters while the object is
 * constructed. Parsing errors are recorded in err instead of being thrown, so callers check err,
 * which stays empty on success. The accessors only read the params map.
 */
package com.velvetro.acframework.data

import java.net.URLDecoder

public class ACCustomURI(uri:String) {
    val VELVETRO_URI_PROTOCOL = "velvetro"

    var originalUri: String? = uri
    var protocol: String? = null
        private set
    var action: String? = null
        private set
    var query: String? = null
        private set
    val params: MutableMap<String, String> = mutableMapOf()
    var err: String = ""
        private set

    /**
     * Matches "velvetro" ignoring case; false when no ':' was found.
     */
    val isVelveTroURI: Boolean
        get() = protocol != null && protocol!!.equals(VELVETRO_URI_PROTOCOL, ignoreCase = true)

    val paramCount: Int
        get() = params.size

    /**
     * A null name matches only a null action. Otherwise the comparison is exact and
     * case-sensitive.
     */
    fun isAction(actionName: String?): Boolean {
        return if (actionName == null)
            action == null
        else
            actionName == action
    }

    fun getParam(name: String): String? {
        return params[name]
    }

    fun getParamSafe(name: String): String {
        // Returns "" for a missing key, so callers never get null.
        return if (params.containsKey(name)) (params[name] ?: "") else ""
    }

    fun hasParam(name: String): Boolean {
        return params.containsKey(name)
    }


    init {
        try {
            val kIdx = uri.indexOf(":")
            val pIdx = uri.indexOf("?")
            // with "://" after the protocol the separator is three characters, otherwise just ":"
            val multiSlash = if (uri.startsWith("://", kIdx)) 3 else 1

            // A colon at index 0, or no colon at all (-1), goes to the error branch.
            if (kIdx > 0) {
                protocol = uri.substring(0,kIdx)
                // This branch also covers a missing '?' (pIdx -1). The action is then everything
                // after the separator.
                if (pIdx < kIdx)
                    action = uri.substring(kIdx + multiSlash)
                else {
                    action = uri.substring(kIdx + multiSlash, pIdx)
                    query = uri.substring(pIdx + 1)
                    if (query != null) {
                        val pairs = query!!.split("&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        for (elem in pairs) {
                            // "k=" splits to just ["k"] and is skipped. "a=b=c" keeps only "b" as
                            // the value. A repeated key keeps the last value.
                            val pr = elem.split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                            if (pr.size > 1)
                                // A bad escape such as "%zz" makes decode throw. The catch then
                                // sets err, and params keeps the pairs decoded before it.
                                params.put(URLDecoder.decode(pr[0],"UTF-8"), URLDecoder.decode(pr[1],"UTF-8"))
                        }
                    }
                }
            } else {
                err = "malformed uri, missing ://"
            }
        } catch (e: Exception) {
            err = "" + e.message
        }
    }

    override fun toString(): String {
        return "protocol:$protocol  action:$action  err:$err orig:$originalUri Parms:$params"
    }
}
