/*
 * Checks a remote service for newer content for the host activity and, when warranted, downloads
 * and unpacks a version archive. requestUpdate runs an auth task off the main thread. Its callback
 * stores the token and calls getApp, which fetches the app data, saves it and asks shouldUpdate
 * whether to move to another version id. checkMinAppVer can cancel that decision or replace it
 * with a store dialog. getZip then fetches an archive for the current and target ids,
 * unzipResponse stores and unpacks it through a content provider, and the host shows a restart
 * dialog on success; on any failure the starting app data is saved back.
 */
package com.velvetro.ccframework.ccapi.apiclient

import android.content.Intent
import android.net.Uri
import android.util.Log

import androidx.core.content.ContextCompat

import com.afollestad.materialdialogs.MaterialDialog
import com.velvetro.acframework.asset.stringToJSONObj
import com.velvetro.acframework.data.auth.ACAuthClient
import com.velvetro.acframework.data.auth.ACAuthorizationToken
import com.velvetro.ccframework.BuildConfig
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.ccapi.CCAPIContentProvider
import com.velvetro.ccframework.ccapi.model.data.CCAPIDataApp
import com.velvetro.ccframework.ccapi.model.data.CCAPIDataVer
import com.velvetro.ccframework.util.CCNumberUtil

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class CCAPIOrchestrator(private val acAuthClient: ACAuthClient, private val ccHost: CCHostActivity, private val startingAppObject: CCAPIDataApp) {
    /**
     * Shared by every request: the logging interceptor is added once in init, and getApp and
     * getZip each build a fresh client from this builder, so both requests are logged the same
     * way.
     */
    private val okHttpClientBuilder = OkHttpClient.Builder()
    /**
     * Set by getApp just before shouldUpdate runs; shouldUpdate and checkMinAppVer read it and
     * report no update while it is null.
     */
    private var newAppObject: CCAPIDataApp? = null
    /**
     * Stored by the auth callback; getZip's Bearer header is built from this field rather than
     * passed down from requestUpdate.
     */
    private var _atz_token: ACAuthorizationToken? = null

    init {

        //add the interceptor to see what we are sending and replied
        val interceptor = HttpLoggingInterceptor()
        // A "pub_prod" build logs nothing, while every other build type logs full headers and
        // bodies of each request and response.
        if (BuildConfig.BUILD_TYPE_NAME == "pub_prod") {
            interceptor.level = HttpLoggingInterceptor.Level.NONE
        } else {
            interceptor.level = HttpLoggingInterceptor.Level.BODY
        }
        okHttpClientBuilder.addInterceptor(interceptor)
    }

    /**
     * Only the two failure codes stop the flow with a log; any other result, including null or
     * API_RESP_CODE_SUCCESS, is handled as success and continues to getApp.
     */
    suspend fun requestUpdate() {
        val auth = CCAPITaskAuth()
        auth.setRegisterAsyncTaskFinished(object : CCAPITaskAuth.ICCAPITaskAuthComplete {
            override fun finished(rval: Long?, atz_token: ACAuthorizationToken?, err: String?) {
                when (rval) {
                    API_RESP_CODE_FAILURE -> {
                        Log.e(TAG, "requestUpdate():: API_RESP_CODE_FAILURE")
                        Log.e(TAG, "error:$err")
                    }
                    API_IMPLEMENTATION_CODE_FAILURE -> {
                        Log.e(TAG, "requestUpdate():: API_IMPLEMENTATION_CODE_FAILURE")
                        Log.e(TAG, "error:$err")
                    }
                    else -> try {
                        Log.i(TAG, "requestUpdate():: API_RESP_CODE_SUCCESS")
                        // Must be stored before getApp because the later archive request reads the
                        // token from this field.
                        this@CCAPIOrchestrator._atz_token = atz_token
                        getApp("Bearer " + atz_token?.access_token, startingAppObject.client_id.toString())
                    } catch (e: Exception) {
                        Log.e(TAG, "" + e.message)
                        e.printStackTrace()
                    }
                }
            }
        })
        withContext(Dispatchers.Default) {
            auth.execute(arrayOf<Any?>(acAuthClient))
        }
    }

    private fun getApp(token: String, app_id: String) {
        // Callbacks are posted to the host's main executor, so the response handlers can save
        // files and show dialogs on the UI thread.
        val retrofit = Retrofit.Builder()
                .baseUrl(acAuthClient.apiURL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClientBuilder.build())
                .callbackExecutor(ContextCompat.getMainExecutor(ccHost))
                .build()
        val api = retrofit.create(CCAPIClient::class.java)
        api.getApp(token, app_id).enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                if (response.isSuccessful()) {
                    Log.d(TAG, "getApp():: server contacted and replied with success")
                    val app: CCAPIDataApp
                    try {
                        // The "data" object of the JSON body becomes the new app model; when
                        // parsing yields null an empty JSONObject is used, and any exception ends
                        // the handler before saving or checking versions.
                        app = CCAPIDataApp(stringToJSONObj(response.body()?.string())?.getJSONObject("data") ?: JSONObject())
                        Log.d(TAG, "" + app.toJSON())
                    } catch (e: Exception) {
                        e.printStackTrace()
                        return
                    }
                    newAppObject = app
                    // Saved before the update decision; getZip writes startingAppObject back when
                    // the download or unzip does not succeed, or the request fails.
                    newAppObject?.save(ccHost, CCAPI_DIR_OUTPUT_BASE, CCAPI_FILENAME_APP)
                    // Without a content provider or a current version, the new app data stays
                    // saved and no update check is made.
                    val currentVersion = ccHost.apiContentProvider?.getApiVer()
                    if (currentVersion != null) {
                        val updateCheck = shouldUpdate(currentVersion)
                        if (updateCheck.shouldUpate) {
                            // A provider created for a changed locale takes priority; otherwise
                            // the archive is unpacked through the host's current provider.
                            val mTmpContentProvider: CCAPIContentProvider? = updateCheck.tmpContentProvider ?: ccHost.apiContentProvider
                            val token: String = "Bearer " + _atz_token?.access_token
                            // Both the target id and the current id are sent, so the archive
                            // request names the version being left as well as the one being
                            // fetched.
                            getZip(token, updateCheck.targetId.toString(), currentVersion.id.toString(), mTmpContentProvider)
                        } else if (updateCheck.builder != null) {
                            try {
                                updateCheck.builder?.show()
                            } catch (ignore: Exception) {
                            }
                        }
                    }
                } else {
                    Log.e(TAG, "getApp():: server contacted and replied with failure")
                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                Log.e(TAG, "getApp()::onFailure()")
            }
        })
    }

    /**
     * No converter is added because the archive body is read as raw bytes rather than parsed.
     */
    private fun getZip(token: String, ver_id_new: String, ver_id_curr: String, mTmpContentProvider: CCAPIContentProvider?) {
        val retrofit = Retrofit.Builder()
                .baseUrl(acAuthClient.apiURL)
                .client(okHttpClientBuilder.build())
                .callbackExecutor(ContextCompat.getMainExecutor(ccHost))
                .build()
        val api = retrofit.create(CCAPIClient::class.java)
        api.getPartialZip(token, ver_id_new, ver_id_curr).enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                if (response.isSuccessful()) {
                    Log.d(TAG, "getPartialZip():: server contacted and has file")
                    var success: Boolean = unzipResponse(response.body(), mTmpContentProvider)
                    Log.d(TAG, "getPartialZip():: file download was a success? $success")
                    if (success) {
                        ccHost.showRestartDialog()
                    } else {
                        // Reverts the saved app file to the starting data, since getApp overwrote
                        // it before the download.
                        startingAppObject.save(ccHost, CCAPI_DIR_OUTPUT_BASE, CCAPI_FILENAME_APP)
                    }
                } else {
                    Log.d(TAG, "getZip():: server contact failed")
                    startingAppObject.save(ccHost, CCAPI_DIR_OUTPUT_BASE, CCAPI_FILENAME_APP)
                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                Log.e(TAG, "error")
                startingAppObject.save(ccHost, CCAPI_DIR_OUTPUT_BASE, CCAPI_FILENAME_APP)
            }
        })
    }

    /**
     * Reads the whole body into memory in 1024-byte chunks, stores it as "response" under "zip"
     * and unpacks it into "cc". IOException while reading returns false, as does any exception
     * from unzipping. With a null provider nothing is written, yet the result is true.
     */
    private fun unzipResponse(body: ResponseBody?, mTmpContentProvider: CCAPIContentProvider?): Boolean {
        try {
            val bis = BufferedInputStream(body!!.byteStream())
            val baos = ByteArrayOutputStream()
            val buffer = ByteArray(1024)
            var len = 0
            while (bis.read(buffer).also { len = it } != -1) {
                baos.write(buffer, 0, len)
            }
            bis.close()
            mTmpContentProvider?.putApiFileBytes(CCAPI_DIR_INPUT_BASE, CCAPI_FILENAME_ZIP, baos.toByteArray())
            try {
                if (mTmpContentProvider != null) mTmpContentProvider.unzipApiFile(CCAPI_DIR_INPUT_BASE, CCAPI_FILENAME_ZIP, CCAPI_DIR_OUTPUT_BASE)
            } catch (e: Exception) {
                e.printStackTrace()
                return false
            }
            return true
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }
    }


    /**
     * Carries one of three outcomes: update to a target id, update to a target id through a
     * provider for a new locale, or no update with an optional dialog to show.
     */
    private inner class UpdateBehavior {
        internal var shouldUpate: Boolean = false
        internal var targetId: Int = 0
        internal var tmpContentProvider: CCAPIContentProvider? = null
        internal var builder: MaterialDialog? = null

        constructor(shouldUpate: Boolean, targetId: Int) {
            this.shouldUpate = shouldUpate
            this.targetId = targetId
        }

        constructor(shouldUpate: Boolean, targetId: Int, tmpContentProvider: CCAPIContentProvider?) {
            this.shouldUpate = shouldUpate
            this.targetId = targetId
            this.tmpContentProvider = tmpContentProvider
        }

        constructor(shouldUpate: Boolean, builder: MaterialDialog?) {
            this.shouldUpate = shouldUpate
            this.builder = builder
        }
    }

    /**
     * Checks run in order and the first match wins. First, non-public builds whose version status
     * differs from the host's verFlag move to the id with that status. Next, a change in best-fit
     * locale looks for the same status in the new locale. Last, the same language is searched by
     * status: if the status is absent, non-public builds keep the current id when it is still
     * listed; if it is found, the update goes to that id. Example: current id 12 and found id 15
     * give target 15.
     */
    private fun shouldUpdate(currentVersion: CCAPIDataVer): UpdateBehavior {
        Log.i(TAG, "shouldUpdate():: currentVersion.getModified=" + currentVersion.modified)
        Log.i(TAG, "currentVersion.getStatus()=" + currentVersion.status + " ccHost.getVerFlag()=" + ccHost.verFlag)
        val newAppObject = this.newAppObject
        if (newAppObject != null) {
            var foundId = 0
            if (!ccHost.isPubBuild && currentVersion.status != ccHost.verFlag) { //only allow this type of update for non public builds
                val fl = newAppObject.findLanguage(ccHost.apiContentProvider?.api_lang_code)
                // A null verFlag is searched as an empty status; 0 means no matching version.
                foundId = fl?.findVerIdByStatus(ccHost.verFlag ?: "") ?: 0
                if (foundId != 0) {
                    Log.i(TAG, "shouldUpdate():: returning true (ver_flag)")
                    val mminverForUpdate: String? = fl?.findAppVer(ccHost.verFlag ?: "")
                    return checkMinAppVer(UpdateBehavior(true, foundId), mminverForUpdate)
                } else {
                    Log.e(TAG, "shouldUpdate():: returning false for foundId == 0")
                }
            }
            // check for locale mismatch
            var currLocale = ccHost.getBestfitLocale(startingAppObject)?.ccapi_locale;
            var newLocale = ccHost.getBestfitLocale(newAppObject)?.ccapi_locale;
            // Best-fit locales are compared for the starting and new app data, so a locale added
            // or removed on the server can switch the content language.
            if (currLocale != newLocale) {
                val fl = newAppObject.findLanguage(ccHost.getBestfitLocale(newAppObject)?.ccapi_locale)
                foundId = fl?.findVerIdByStatus(currentVersion.status) ?: 0;
                if (foundId != 0) {
                    Log.i(TAG, "shouldUpdate():: returning true (LocaleMatched)")
                    var mTmpContentProvider: CCAPIContentProvider? = null
                    val localeKey = ccHost.getBestfitLocale(newAppObject)?.ccapi_locale ?: "";
                    // The temporary provider is keyed by the new locale, so the archive unpacks
                    // for that locale rather than through the host's provider.
                    mTmpContentProvider = CCAPIContentProvider(localeKey, ccHost);
                    val mminverForUpdate: String? = fl?.findAppVer(currentVersion.status)
                    return checkMinAppVer(UpdateBehavior(true, foundId, mTmpContentProvider), mminverForUpdate)
                } else {
                    Log.e(TAG, "shouldUpdate():: returning false for foundId == 0")
                }
            }
            val foundLanguage = newAppObject.findLanguage(ccHost.apiContentProvider?.api_lang_code) //use the new model to find version
            if (foundLanguage == null) {
                Log.e(TAG, "shouldUpdate():: foundLanguage == null")
            } else if ((foundLanguage.findVerIdByStatus(currentVersion.status).also { foundId = it }) == 0) { //try to find by status
                // not found by status: update to the current id only for non public builds that know the current id
                if ((!ccHost.isPrevBuild || currentVersion.status != "50_CL_QA") && !ccHost.isPubBuild
                        && foundLanguage.findVerStatusById(currentVersion.id) != null) {
                    return checkMinAppVer(UpdateBehavior(true, currentVersion.id), foundLanguage.findAppVer(currentVersion.status))
                }
            } else {
                val foundModified = foundLanguage.findModified(currentVersion.status)
                // && binds tighter than ||: a different id triggers an update in any build, while
                // an older modified time alone triggers only in non-public builds. Example: ids 15
                // and 15, modified 100 against 120, non-public build, update to 15.
                if (currentVersion.id != foundId || !ccHost.isPubBuild && currentVersion.modified < foundModified) {
                    Log.i(TAG, "shouldUpdate():: returning true (ver.id / ver.modified)")
                    Log.i(TAG, "shouldUpdate():: currentVersion.getId()=" + currentVersion.id + ", foundId=" + foundId)
                    Log.i(TAG, "shouldUpdate():: currentVersion.getModified()=" + currentVersion.modified + ", foundModified=" + foundModified)
                    return checkMinAppVer(UpdateBehavior(true, foundId), foundLanguage.findAppVer(currentVersion.status))
                }
            }
            Log.i(TAG, "shouldUpdate():: returning false")
        }
        return UpdateBehavior(false, 0)
    }

    /**
     * A missing minimum means no update. If the installed version name reaches the minimum, the
     * given behaviour is returned unchanged. Otherwise the live app version from the new data is
     * compared: if it reaches the minimum, a store dialog replaces the update. Example: installed
     * "2.1", minimum "2.3", live "2.4" gives the dialog; live "2.2" gives nothing.
     */
    private fun checkMinAppVer(updateBehavior: UpdateBehavior, mminverForUpdate: String?): UpdateBehavior {
        if (mminverForUpdate == null) {
            return UpdateBehavior(false, null)
        }
        //only matters if native update!
        if (CCNumberUtil.versionCompare(ccHost.getVersionName(), mminverForUpdate) >= 0) {
            return updateBehavior
        }
        var curVer: String? = null
        try {
            // Any exception while reading the live version is treated the same as having no live
            // version.
            curVer = newAppObject?.live_app_ver_and_def?.versionString
        } catch (e: Exception) {
            curVer = null
        }
        if (curVer == null) {
            return UpdateBehavior(false, null)
        }
        if (CCNumberUtil.versionCompare(curVer, mminverForUpdate) >= 0) {
            // OK only dismisses; the update button opens the store listing for this package, and
            // if starting the market link throws, it retries with the web listing address.
            val dialog = MaterialDialog(
                    ccHost
            )
                    .title(R.string.alert_update_needed_title)
                    .message(R.string.alert_update_needed_message)
                    .positiveButton(R.string.alert_btn_ok, null) { it.dismiss() }
                    .negativeButton(R.string.alert_btn_update, null) {
                        val appPackageName: String = ccHost.packageName
                        val intent = Intent(Intent.ACTION_VIEW)
                        try {
                            intent.data = Uri.parse("market://details?id=$appPackageName")
                            ccHost.startActivity(intent)
                        } catch (e: Exception) {
                            intent.data = Uri.parse("http://play.google.com/store/apps/details?id=$appPackageName")
                            ccHost.startActivity(intent)
                        }
                    }
            return UpdateBehavior(false, dialog)
        } else {
            return UpdateBehavior(false, null)
        }
    }

    /**
     * Directory and file names are passed to the content provider and the save calls; the Long
     * codes are matched against the auth task's result.
     */
    companion object {
        private const val TAG = "CCAPIOrchestrator"
        const val CCAPI_DIR_INPUT_BASE = "zip"
        const val CCAPI_DIR_OUTPUT_BASE = "cc"
        const val CCAPI_FILENAME_ZIP = "response"
        const val CCAPI_FILENAME_APPCONFIG = "appConfig.json"
        const val CCAPI_FILENAME_APP = "app.json"
        const val CCAPI_FILENAME_VER = "ver.json"
        const val CCAPI_FILENAME_MANIFEST = "manifest.json"
        const val CCAPI_FILENAME_LOCALES_SHIPPED = "locales_shipped.json"

        const val API_RESP_CODE_FAILURE = 5000L
        const val API_RESP_CODE_SUCCESS = 5001L
        const val API_IMPLEMENTATION_CODE_FAILURE = 6000L
    }
}
