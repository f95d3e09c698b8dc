/*
 * Keeps a client's authentication and authorization tokens against an auth server and stores small
 * JSON and byte files for the app. Construction reads the client id, the hash of the app's signing
 * certificate, a per-install source id and the server base URLs from JSON files, where a copy in
 * internal storage wins over the bundled asset. The first read of authorizationToken starts
 * authorizeAsync, which runs authorize on the IO dispatcher. authorize calls authenticate first
 * when needed, so autc and org_code are set before the authorize request uses them, and the result
 * ends up in autz and in the LiveData.
 */
package com.velvetro.ccframework.viewModel

import android.app.Application
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.velvetro.acframework.ACApplication
import com.velvetro.acframework.data.auth.ACAuthClient
import com.velvetro.acframework.data.auth.ACAuthenticationToken
import com.velvetro.acframework.data.auth.ACAuthorizationToken
import com.velvetro.acframework.util.ACHttp
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.json.JSONTokener

open class CCAuthViewModel(application: Application):  AndroidViewModel(application) {

    /**
     * Authentication token; stays null until an authenticate call gets a 200 response, and a later
     * failed call leaves the old value in place.
     */
    protected var autc: ACAuthenticationToken? = null
    /**
     * Authorization token from the last 200 response of authorize; a failed call leaves the
     * previous value.
     */
    protected var autz: ACAuthorizationToken? = null

    private val envConfig = "ac_env.json"
    private val appConfig = "application.json"
    protected var authBaseUrl: String
    protected var apiBaseUrl: String
    /**
     * Starts blank and is replaced by the org code of each new authentication token, or blank when
     * the token has none.
     */
    private var org_code: String

    private val clientId: String

    private val appKeyHash: String
    private val sourceId: String

    companion object {
        // Deals with keeping up the authorization state
        const val TAG = "CCAuthViewModel"
        const val INSTALL_DIR = "install"
        const val SOURCE_ID_FILE = "sid.json"
        const val SOURCE_ID_PROPERTY = "sourceId"
        // default language for getting asset files
        const val NO_LANG = ""
    }

    /**
     * The order matters: every getter here reads files through getApplication, and getSourceId may
     * write one. getString throws JSONException when the env file lacks either key, which fails
     * construction; a missing or unreadable env file instead leaves both URLs blank.
     */
    init {
        clientId = getClientId()
        appKeyHash = getHash()
        sourceId = getSourceId()
        val jsonAsset = getJSONAsset("config", envConfig, NO_LANG)
        authBaseUrl = if(jsonAsset != null) jsonAsset.getString("authServerBase") else ""
        apiBaseUrl = if(jsonAsset != null) jsonAsset.getString("apiServerBase") else ""
        org_code = ""
    }

    /**
     * The LiveData is made on first access, and that access also launches one authorization; later
     * reads return the same object and do not authorize again.
     */
    val authorizationToken: MutableLiveData<String> by lazy {
        MutableLiveData<String>().also {
            viewModelScope.launch {
                authorizeAsync()
            }
        }
    }

    /**
     * The IO work runs off the main thread, and the value is then set back on the caller's
     * dispatcher. If this round fails but an earlier one worked, the old autz token is published
     * again; with no autz at all the error text is published.
     */
    protected suspend fun authorizeAsync() {
        var token: String? = null
        withContext(Dispatchers.IO) {
            authorize()
            token = autz?.access_token ?: "ERR: NULL TOKEN"
        }
        authorizationToken.value = token
    }

    /** Burn EVERYTHING and do not use!!! */
    protected fun burnToken() {
    }

    /** Accepts a filename and returns a Object representing the JSON contents of the file
     * Prefers a copy in internal storage over the bundled asset*/
    fun getJSONAsset(directory: String, filename: String, lang: String): JSONObject? {
        try {
            val jso = getBytesAsset(directory, filename, lang)
            return JSONTokener(String(jso)).nextValue() as JSONObject
        } catch (e: Exception) {
            Log.e(TAG, "getJSONAsset error:: ${e.message}")
        }
        return null
    }

    /** Returns the bytes from the specified file in the specified directory
     * Prefers a copy in internal storage over the bundled asset
     * @throws IOException*/
    @Throws(IOException::class)
    fun getBytesAsset(directory: String, filename: String, lang: String): ByteArray {
        val chunk = ByteArray(4096)
        val output = ByteArrayOutputStream()
        val app = getApplication<ACApplication>()
        val storedFile = File(app.applicationContext.filesDir, buildPath(directory, filename, lang))
        val inputStream = if (storedFile.exists()) { FileInputStream(storedFile) } else {
            app.assets.open(buildPath(directory, filename, lang)) }
        var bytesRead = inputStream.read(chunk)
        while (bytesRead != -1) {
            output.write(chunk, 0, bytesRead)
            bytesRead = inputStream.read(chunk)
        }
        inputStream.close()
        return output.toByteArray()
    }

    /** This writes the JSONObject to internal storage, this will OVERRIDE the contents of the file
     * if it already exists.
     * */
    fun putJSONAsset(directory: String, filename: String, lang: String, jso: JSONObject?) {
        try {
            if (jso != null) {
                val jsonString = jso.toString()
                putBytesAsset(directory, filename, lang, jsonString.toByteArray())
            }
        } catch (e: Exception) {
            Log.e(TAG, "putJSONAsset error:: ${e.message}")
        }
    }

    /** This writes the bytes to internal storage, this will OVERRIDE the contents of the file
     * if it already exists.
     * @throws IOException*/
    @Throws(IOException::class)
    fun putBytesAsset(directory: String, filename: String, lang: String, bytes: ByteArray) {
        val app = getApplication<ACApplication>()
        val parentPath = buildDirPath(directory, lang)
        val parentFolder = File(app.applicationContext.filesDir, parentPath)
        // mkdirs creates missing parent folders, so a first write into install/ works.
        parentFolder.mkdirs()
        val storedFile = File(app.applicationContext.filesDir, buildPath(directory, filename, lang))
        // createNewFile does nothing when the file exists, and FileOutputStream then truncates it,
        // so old contents are replaced and not appended.
        storedFile.createNewFile()
        val outputStream = FileOutputStream(storedFile)
        outputStream.write(bytes)
        outputStream.close()
    }

    /** Combines the directory, language and filename to make a filepath string*/
    fun buildPath(directory: String, filename: String, lang: String): String {
        val sb = StringBuilder()
        if(directory.isNotBlank()) { sb.append(directory); sb.append(File.separator) }
        if(lang.isNotBlank()) { sb.append(lang); sb.append(File.separator) }
        sb.append(filename)
        return sb.toString()
    }

    /** Combines the directory and language to make a filepath for a directory string*/
    fun buildDirPath(directory: String, lang: String): String {
        val sb = StringBuilder()
        if(directory.isNotBlank()) { sb.append(directory); sb.append(File.separator) }
        if(lang.isNotBlank()) { sb.append(lang); sb.append(File.separator) }
        return sb.toString()
    }

    protected fun authorize() {

        // Authenticates again when there is no token or shouldntHaveExpired reports false. If that
        // attempt fails, the request below still goes out with the old token, or a null one.
        if(autc == null || !autc!!.shouldntHaveExpired()){
            // If not authenticated so authenticate
            authenticate()
        }

        // Do the authorization
        val http = ACHttp(authBaseUrl)
        val headers = mapOf("Accept" to "application/json")

        val params = mutableMapOf(
            "authentication_token" to autc?.access_token,
            "org_code" to org_code,
            "grant_type" to "authorization_code")

        val httpResp = http.sendPost("authorize", params, headers)

        // Only status 200 counts as success. The token posted here comes from
        // authorization.access_token in the body, and authorizeAsync then sets the value again
        // after this returns.
        if(httpResp.code == 200) {
            autz = ACAuthorizationToken(httpResp.resp)
            authorizationToken.postValue(
                httpResp.asJSONObject().getJSONObject("authorization").getString("access_token")
            )
            Log.i(TAG, "Authorized!")
        } else {
            // Failed
            Log.e(TAG,"Authorization failed: ${httpResp.code} : ${httpResp.msg} : ${httpResp.resp}")
        }

    }

    @Throws(Exception::class)
    protected fun authenticate() {

        // Do the authentication
        val http = ACHttp(authBaseUrl)
        val headers = mapOf("Accept" to "application/json")

        // Logs the certificate hash at warning level on every authentication.
        Log.w(TAG, "appKeyHash=$appKeyHash")

        val params = mutableMapOf(
            "grant_type" to "client",
            "source_identifier" to sourceId,
            "client_id" to clientId,
            "app_key_hash" to appKeyHash
        )

        val httpResp = http.sendPost("authenticate/client",params, headers)

        // Any status other than 200 ends the method before the body is parsed.
        when(httpResp.code){
            200 -> {Log.i(TAG, "Authenticated!")}
            else -> {
                // Failed: the error body is no token, so autc and org_code keep their values.
                Log.e(TAG,"Authentication failed: ${httpResp.code} : ${httpResp.msg} : ${httpResp.resp}")
                return
            }
        }

        // The body becomes the new token, and org_code follows it for the next authorize request.
        autc = ACAuthenticationToken(httpResp.resp)
        org_code = autc?.orgCode ?: ""

    }

    /** Gets the CC client id or prints the error
     * */
    private fun getClientId(): String {

        // Returns blank when application.json is missing or unreadable, but getString throws when
        // the file lacks client_id.
        val clientId = getJSONAsset("config", appConfig, NO_LANG)?.getString("client_id")
        Log.e(TAG,  clientId?: "NO id FOUND!!")
        return clientId ?: ""

    }

    /** Creates a uuid when called for the first time and stores it to file, otherwise loads the uuid
     * previously stored to file
     * */
    private fun getSourceId(): String {

        // A missing or unparseable file counts as a first run: a new random UUID is saved and
        // returned, so later constructions read the same id back. A file without sourceId makes
        // getString throw.
        var sid = getJSONAsset(INSTALL_DIR, SOURCE_ID_FILE, NO_LANG)
        if (sid == null) {
            val uuid = UUID.randomUUID().toString()
            sid = JSONObject()
            sid.put(SOURCE_ID_PROPERTY, uuid)
            putJSONAsset(INSTALL_DIR, SOURCE_ID_FILE, NO_LANG, sid)
        }
        return sid.getString(SOURCE_ID_PROPERTY)
    }

    /**
     * Returns the SHA-1 digest of the first signer's X.509 certificate, passed through
     * ACAuthClient.byte2HexFormatted. Any failed step prints its stack trace and falls through to
     * the empty string.
     */
    private fun getHash(): String {
        // From API 28 on, signing details come from signingInfo, and older versions use the
        // signatures field, so the flag and the field read below must match.
        @Suppress("DEPRECATION") val flags =  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
        val app = getApplication<ACApplication>()
        val pm: PackageManager = app.applicationContext.packageManager
        val packageName = app.applicationContext.packageName
        var packageInfo: PackageInfo? = null
        try {
            packageInfo = pm.getPackageInfo(packageName, flags)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        val signingInfo = packageInfo?.let {
            @Suppress("DEPRECATION")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.signingInfo.apkContentsSigners else it.signatures
        }

        if(!signingInfo.isNullOrEmpty()) {
            // Only the first signer is hashed, even when the app has more than one.
            val cert = signingInfo[0].toByteArray()
            val input = ByteArrayInputStream(cert)
            var cf: CertificateFactory? = null
            try {
                cf = CertificateFactory.getInstance("X509")
            } catch (e: CertificateException) {
                e.printStackTrace()
            }
            var c: X509Certificate? = null
            if (cf != null) {
                try {
                    c = cf.generateCertificate(input) as X509Certificate
                } catch (e: CertificateException) {
                    e.printStackTrace()
                }
            }
            if(c != null) {
                try {
                    val md: MessageDigest = MessageDigest.getInstance("SHA1")
                    // The digest covers the certificate's whole encoded form, not only its public
                    // key.
                    return ACAuthClient.byte2HexFormatted(md.digest(c.encoded))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        return ""

    }

}
