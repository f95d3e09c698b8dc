/*
 * Sends HTTPS requests to paths appended to a fixed base URL and packs the status code, status
 * message and body text into an HttpResp. Every POST and PUT overload funnels into the string-body
 * sendPutPost, which writes a JSON body, while GET and DELETE go through sendGetDelete, which
 * sends none. Each request may carry a bearer token and extra headers. On an HTTP error both paths
 * fall back to the error stream, so the server's status and text still reach the caller.
 */
package com.velvetro.acframework.util

import android.util.Log
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

class ACHttp(val urlBase: String) {
    fun sendPost(path: String, jso: JSONObject, headers: Map<String, String>? = null): HttpResp {
        return sendPutPost("POST",null, path, jso, headers)
    }

    fun sendPost(path: String, body: String, headers: Map<String, String>? = null): HttpResp {
        return sendPutPost("POST",null, path, body, headers)
    }

    /**
     * Each value is stored as its toString text, so 5 is sent as "5" and a null value as the
     * string "null".
     */
    fun sendPost(path: String, map: Map<String, Any?>, headers: Map<String, String>? = null): HttpResp {
        val jso = JSONObject()
        for (key in map.keys) {
            jso.put(key, map[key].toString())
        }
        return sendPutPost("POST", null, path, jso, headers)
    }

    fun sendPost(atz_tok: String?, path: String, jso: JSONObject, headers: Map<String, String>? = null): HttpResp {
        return sendPutPost("POST", atz_tok, path, jso, headers)
    }


    fun sendPut(atz_tok: String?, path: String, jso: JSONObject, headers: Map<String, String>? = null): HttpResp {
        return sendPutPost("PUT", atz_tok, path, jso, headers)
    }

    /**
     * Serializes the object to compact JSON text and delegates, so POST and PUT share one sending
     * path.
     */
    private fun sendPutPost(verb: String, atz_tok: String?, path: String, jso: JSONObject, headers: Map<String, String>?): HttpResp {
        val body = jso.toString()
        return sendPutPost(verb, atz_tok, path, body, headers)
    }

    /**
     * If the URL is malformed or not https, the failure happens before urlConnection is assigned,
     * so the catch does nothing and the returned code stays NONE (0).
     */
    private fun sendPutPost(verb: String, atz_tok: String?, path: String, body: String, headers: Map<String, String>?): HttpResp {
        val response = HttpResp()
        var urlConnection: HttpsURLConnection? = null
        try {
            val url = URL(urlBase + path)
            Log.e("authview", url.toString())
            urlConnection = url.openConnection() as HttpsURLConnection
            val urlConn = urlConnection
            urlConn.doInput = true
            urlConn.doOutput = true
            urlConn.requestMethod = verb
            urlConn.setRequestProperty("Content-Type", "application/json")
            urlConn.setRequestProperty("Accept", "application/json")
            urlConn.readTimeout = CONNECTION_TIMEOUT
            urlConn.connectTimeout = CONNECTION_TIMEOUT
            if (atz_tok != null)
                urlConn.setRequestProperty("authorization", "Bearer $atz_tok")
            // Caller headers are set after the fixed ones, so a caller header under the same key,
            // such as Content-Type, replaces the default value.
            headers?.let {for (key in it.keys) { urlConn.setRequestProperty(key, it[key])}}
            urlConn.connect()
            val writer = OutputStreamWriter(urlConn.outputStream, charset("UTF-8"))
            writer.write(body)
            writer.flush()
            writer.close()
            response.code = urlConn.responseCode
            // For a 4xx or 5xx status, reading inputStream throws and control moves to the catch
            // block, which still records the code and reads the server's error body.
            val istm = urlConn.inputStream
            urlConn.responseMessage?.let {msg -> response.msg = msg }
            response.resp = streamToString(istm) ?: ""
            istm.close()
        } catch (e: Exception) {
            try {
                urlConnection?.let {
                    val urlConn = it
                    var resp = "ERROR_MSG_NULL in sendPutPost - catch"
                    // Without an error body, resp carries the original exception message instead;
                    // if reading responseCode throws here, as when the host is unreachable, the
                    // inner catch stores that message and code keeps its last value.
                    val err = urlConn.errorStream?.let {
                        resp = streamToString(it) ?: resp
                        it.close()
                        resp
                    } ?: "unable to create error stream for: ${e.message}"
                    response.code = urlConn.responseCode
                    urlConn.responseMessage?.let {msg -> response.msg = msg }
                    response.resp = err
                }
            } catch (e2: Exception) {
                response.resp = e2.message ?: "ERROR_MSG_NULL in sendPutPost - catch - catch"
            }
        } finally {
            urlConnection?.disconnect()
        }

        return response
    }

    fun sendGet(path: String, headers: Map<String, String>? = null): HttpResp {
        return sendGet(null, path, headers)
    }

    fun sendGet(atz_tok: String?, path: String, headers: Map<String, String>? = null): HttpResp {
        return sendGetDelete("GET", atz_tok, path, headers)
    }

    fun sendDelete(atz_tok: String?, path: String, headers: Map<String, String>? = null): HttpResp {
        return sendGetDelete("DELETE", atz_tok, path, headers)
    }

    fun sendGetDelete(verb: String, atz_tok: String?, path: String, headers: Map<String, String>? = null): HttpResp {
        var err = ""
        val response = HttpResp()
        var urlConnection: HttpsURLConnection? = null
        try {
            // Spaces anywhere in the joined URL become plus signs, so a path "find?q=a b" is
            // requested as "find?q=a+b".
            val url = URL((urlBase + path).replace(" ", "+"))
            urlConnection = url.openConnection() as HttpsURLConnection
            val urlConn = urlConnection
            urlConn.requestMethod = verb
            urlConn.readTimeout = CONNECTION_TIMEOUT
            urlConn.connectTimeout = CONNECTION_TIMEOUT
            urlConn.doInput = true
            atz_tok?.let {
                urlConn.setRequestProperty("authorization", "Bearer $atz_tok")
            }
            headers?.let {for (key in it.keys) { urlConn.setRequestProperty(key, it[key])}}

            urlConn.connect()
            // Reading inputStream sends the request; an error status makes it throw, and the catch
            // then reads errorStream.
            val istm = urlConn.inputStream
            response.code = urlConn.responseCode
            urlConn.responseMessage?.let {msg -> response.msg = msg }
            response.resp = streamToString(istm) ?: ""
            istm.close()
        } catch (e: Exception) {
            // If no connection was ever created, this throws instead of returning an HttpResp, and
            // resp stays empty when the server sent no error body.
            urlConnection?.let {
                try {
                    val urlConn = it
                    urlConn.errorStream?.let {
                        err = streamToString(it) ?: "ERROR_MESSAGE_NULL in sendGetDelete - catch"
                        it.close()
                    }
                    response.code = urlConn.responseCode
                    urlConn.responseMessage?.let {msg -> response.msg = msg }
                    response.resp = err
                } catch (e2: Exception) {
                    response.resp = e2.message ?: "ERROR_MSG_NULL in sendGetDelete - catch - catch"
                }
            } ?: throw Exception("HTTP Was null")
        } finally {
            urlConnection?.disconnect()
        }

        return response
    }

    /**
     * Decodes UTF-8 one character at a time and returns an empty string for a null stream; closing
     * it is left to the caller.
     */
    private fun streamToString(istm: InputStream?): String {
        val sb = StringBuilder()
        istm?.apply {
            val reader = BufferedReader(InputStreamReader(this, Charsets.UTF_8))
            var nextChar = reader.read()
            while (nextChar != -1) {
                sb.append(nextChar.toChar())
                nextChar = reader.read()
            }
        }

        return sb.toString()
    }

    companion object {
        /**
         * Used as both the connect and the read timeout in milliseconds, so 360000 allows six
         * minutes.
         */
        const val CONNECTION_TIMEOUT = 360000
    }
}
