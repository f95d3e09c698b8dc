/*
 * Obtains authentication and authorization tokens from a remote server over HTTPS and caches them
 * in memory. Construction gathers the app's signing-certificate fingerprint, package name,
 * installation id and device model, and loads server base URLs from an environment file.
 * authenticate posts client credentials and parses the JSON reply into an ACAuthenticationToken.
 * authorize first ensures a live authentication token, then posts its access token and org code to
 * the given URL to get an ACAuthorizationToken. Both reuse a cached token while it has not
 * expired, and they record the HTTP status and error text in lastRespCode and lastErr instead of
 * throwing.
 */
package com.velvetro.acframework.data.auth

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.util.Log
import com.velvetro.acframework.ACEnvironment
import java.io.ByteArrayInputStream
import java.io.FileNotFoundException
import java.io.OutputStreamWriter
import java.net.URL
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Scanner
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

/**
 * The token fields are the shared state: authenticate fills authenticate_token, authorize reads it
 * and fills authorize_token, and burnAuthorization clears only the latter.
 */
class ACAuthClient(ctx: Context, velveTroClientId: String, envFilename: String) {
    private var authenticate_token: ACAuthenticationToken? = null
    private var authorize_token: ACAuthorizationToken? = null
    /**
     * Set on each failure path and not reset on success, so after a successful call it can still
     * describe an earlier failure.
     */
    var lastErr: String? = null
        private set
    /**
     * HTTP status of the latest request that got a response; it keeps its previous value when a
     * request fails before the status is read.
     */
    var lastRespCode: Int = 0
        private set
    var sourceId: String = ""
    var deviceModel: String = ""
    private var atcURL: String = ""
    var apiURL: String = ""
    val acEnvironment = ACEnvironment()
    var clientId: String?
    var hash: String?
    var appId: String?

    init {
        clientId = velveTroClientId
        hash = getHash(ctx)
        appId = ctx.packageName
        // Throws RuntimeException if the installation file cannot be created or read, so
        // construction fails in that case.
        sourceId = ACAppInstallation.id(ctx)
        deviceModel = retrieveDeviceModel()
        // The auth endpoint is the auth base from the object load returns plus
        // 'authenticate/client'; apiServerBase is read from acEnvironment afterwards.
        atcURL = acEnvironment.load(ctx, envFilename).authServerBase + "authenticate/client"
        apiURL = acEnvironment.apiServerBase
    }

    override fun toString(): String {
        return ("clientId=" + clientId + " appId=" + appId
                + " appHash=" + hash + " sourceId=" + sourceId)
    }

    /**
     * Returns the cached token while shouldntHaveExpired holds; otherwise it makes one POST, so on
     * any failure the result is null and lastErr says why.
     */
    fun authenticate(): ACAuthenticationToken? {
        if (authenticate_token != null && authenticate_token!!.shouldntHaveExpired())
            return authenticate_token

        // Cleared before the request so that a failed attempt returns null rather than the expired
        // token.
        authenticate_token = null

        var connection: HttpsURLConnection? = null
        try {
            connection = URL(atcURL).openConnection() as HttpsURLConnection
            connection!!.doOutput = true
            connection!!.requestMethod = "POST"
            connection!!.setRequestProperty("Content-Type", "application/json")
            connection!!.setRequestProperty("Accept", "application/json")
            connection!!.connect()

            val os = connection!!.outputStream

            val osWriter = OutputStreamWriter(os, "UTF-8")
            // Authentication Token Credentials
            val obj = JSONObject()
            // The grant type 'client' plus the installation id, client id and certificate
            // fingerprint make up the authentication request.
            obj.put("grant_type", "client")
            obj.put("source_identifier", this.sourceId)
            obj.put("client_id", clientId)
            obj.put("app_key_hash", hash)
            osWriter.write(obj.toString())
            osWriter.flush()
            osWriter.close()

            lastRespCode = connection!!.responseCode
            // The \\A delimiter makes next() return the whole response body as one string; an
            // empty body leaves tokenStr empty.
            val s = Scanner(connection!!.inputStream).useDelimiter("\\A")
            val tokenStr = if (s.hasNext()) s.next() else ""
            if ("" == tokenStr) {
                Log.e(TAG, "authenticate():: empty token received")
                lastErr = "Empty Authentication Token"
                authenticate_token = null
            } else {
                // A body that is not the expected JSON still yields a token object, because the
                // constructor catches parse errors; its access_token then stays null and
                // shouldntHaveExpired reports false.
                authenticate_token = ACAuthenticationToken(tokenStr)
            }
        } catch (e: FileNotFoundException) {
            Log.e(TAG, "authenticate():: error = " + e.message)
            Log.e(TAG, "src=$sourceId clnt=$clientId app=$appId hash=$hash")
            lastErr = "failed to authenticate: connection was null " + e.message
            // Try to read error info out of the connection's error stream
            if (connection != null) {
                var info = ""
                val s = Scanner(connection!!.errorStream).useDelimiter("\\A")
                if (s.hasNext())
                    info = s.next()
                Log.e(TAG, "authenticate():: info = $info")
                // When the server's error mentions app_key_hash, the computed fingerprint is
                // logged so it can be compared with what the server expects.
                if (info.contains("app_key_hash"))
                    Log.e(TAG, hash.toString())
                lastErr = "authentication FileNotFoundException: $info"
            }
        } catch (e: Exception) {
            Log.e(TAG, "authenticate():: major error = " + e.message)
            lastErr = "authentication Exception: " + e.message
        } finally {
            // Runs after success and after either catch, releasing the connection.
            connection?.disconnect()
        }

        return authenticate_token
    }

    /**
     * Clears only the authorization token; the next authorize call posts again but reuses the
     * authentication token while it is still valid.
     */
    fun burnAuthorization() {
        authorize_token = null
    }

    /**
     * If no live authentication token can be obtained, no request is made and whatever
     * authorize_token already holds is returned unchanged.
     */
    fun authorize(atzBaseURL: String): ACAuthorizationToken? {
        if (authenticate_token == null || !authenticate_token!!.shouldntHaveExpired())
            authenticate()
        if (authenticate_token != null && authenticate_token!!.shouldntHaveExpired()) {

            var connection: HttpsURLConnection? = null
            // The cached authorization token is checked only after a live authentication token is
            // confirmed, so an expired authentication token triggers re-authentication even while
            // the authorization token is still valid.
            if (authorize_token != null && authorize_token!!.shouldntHaveExpired())
                return authorize_token
            try {
                connection = URL(atzBaseURL).openConnection() as HttpsURLConnection
                connection!!.doOutput = true
                connection!!.requestMethod = "POST"
                connection!!.setRequestProperty("Content-Type", "application/json")
                connection!!.setRequestProperty("Accept", "application/json")
                connection!!.connect()

                val os = connection!!.outputStream
                val osWriter = OutputStreamWriter(os, "UTF-8")
                // Authorization Token Credentials
                val obj = JSONObject()
                //  Must provide these two elements for authZ:
                obj.put("authentication_token", authenticate_token?.access_token)
                // orgCode is the first org's code, or null when the authentication reply had no
                // orgs; JSONObject.put with a null value removes the key, so the field is then
                // left out.
                obj.put("org_code", authenticate_token?.orgCode)
                obj.put("grant_type", "authorization_code")
                osWriter.write(obj.toString())
                osWriter.flush()
                osWriter.close()

                lastRespCode = connection!!.responseCode
                var tokenStr = ""
                val s = Scanner(connection!!.inputStream).useDelimiter("\\A")
                if (s.hasNext())
                    tokenStr = s.next()
                if ("" == tokenStr) {
                    Log.e(TAG, "authorize():: empty token received")
                    lastErr = "Empty Authorization token."
                    authorize_token = null
                } else
                    authorize_token = ACAuthorizationToken(tokenStr)
            } catch (e: FileNotFoundException) {
                Log.e("ACAuthClient", "authorize():: fileNotFound = " + e.message)
                lastErr = "failed to authorize: connection was null " + e.message
                // Try to read error info out of the connection's error stream
                if (connection != null) {
                    var info = ""
                    val s = Scanner(connection!!.errorStream).useDelimiter("\\A")
                    if (s.hasNext())
                        info = s.next()
                    Log.e(TAG, "info = $info")
                    e.printStackTrace()
                    lastErr = "authorize FileNotFoundException: $info"
                }
            } catch (e: Exception) {
                Log.e(TAG, "major error = " + e.message)
                e.printStackTrace()
                lastErr = "authorize Exception: " + e.message
            } finally {
                connection?.disconnect()
            }

        }
        return authorize_token
    }

    // SHA1 fingerprint of the app's first signing certificate, "" when unavailable
    private fun getHash(ctx: Context?): String {
        var hash = ""
        if (ctx == null) {
            return ""
        }
        val manager = ctx.packageManager
        val packageName = ctx.packageName
        // GET_SIGNING_CERTIFICATES and signingInfo exist from API 28; older versions use the
        // signatures array, and the signers are read with the same version split below.
        val sigFlag = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
        var sigInfo: PackageInfo? = null
        try {
            sigInfo = manager.getPackageInfo(packageName, sigFlag)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        if (sigInfo != null) {
            val sig: Array<Signature> = if (Build.VERSION.SDK_INT >= 28) sigInfo.signingInfo.apkContentsSigners else sigInfo.signatures
            if (sig.isEmpty())
                return hash
            val signature = sig[0] // use only the first
            val certificate = signature.toByteArray()
            val input = ByteArrayInputStream(certificate)
            var cf: CertificateFactory? = null
            try {
                cf = CertificateFactory.getInstance("X509")
            } catch (e: CertificateException) {
                e.printStackTrace()
            }

            if (cf != null) {
                var c: X509Certificate? = null
                try {
                    c = cf.generateCertificate(input) as X509Certificate
                } catch (e: CertificateException) {
                    e.printStackTrace()
                }

                if (null != c) {
                    try {
                        // The digest covers the certificate's full encoded form; its 20 bytes
                        // become 20 hex pairs joined by 19 colons, 59 characters in all.
                        val md = MessageDigest.getInstance("SHA1")
                        val publicKey = md.digest(c.encoded)
                        hash = byte2HexFormatted(publicKey)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
        return hash
    }

    /**
     * Avoids repeating the maker when the model already starts with it: manufacturer 'Maker' with
     * model 'Maker Z1' gives 'Maker Z1', and with model 'Z1' it also gives 'Maker Z1'.
     */
    private fun retrieveDeviceModel(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        return if (model.startsWith(manufacturer)) model else "$manufacturer $model"
    }

    companion object {
        private val TAG = "ACAuthClient"

        /**
         * Null input gives '00', and an empty array gives an empty string.
         */
        fun byte2HexFormatted(arr: ByteArray?): String {
            if (arr == null) return "00"
            val str = StringBuilder(arr.size * 2)
            for ((count, b1) in arr.withIndex()) {
                // toHexString of a negative byte is sign-extended to eight digits, so -1 gives
                // 'ffffffff' and only the last two, 'ff', are kept; a single digit such as 'a' for
                // 10 is padded to '0a'.
                var h = Integer.toHexString(b1.toInt())
                val l = h.length
                if (l == 1) h = "0$h"
                if (l > 2) h = h.substring(l - 2, l)
                str.append(h.toUpperCase())
                // A colon goes only between bytes, so [1, -1] gives '01:FF'.
                if (count < arr.size - 1) str.append(':')
            }
            return str.toString()
        }
    }


}
