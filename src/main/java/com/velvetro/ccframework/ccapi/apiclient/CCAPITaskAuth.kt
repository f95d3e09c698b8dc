package com.velvetro.ccframework.ccapi.apiclient

import android.util.Log

import com.velvetro.acframework.data.auth.ACAuthClient
import com.velvetro.acframework.data.auth.ACAuthorizationToken

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Results reach the caller only through the registered ICCAPITaskAuthComplete. Without one, they
 * remain only in the public fields below.
 */
class CCAPITaskAuth {
    @JvmField
    var atz_token: ACAuthorizationToken? = null // During onSuccuess we send back this token
    @JvmField
    var err: String? = "none"
    @JvmField
    var auth: ACAuthClient? = null
    private var asyncTaskComplete: ICCAPITaskAuthComplete? = null

    // Result codes: 5001 authorized, 5000 authorization failed, 6000 no valid ACAuthClient given
    suspend fun execute(params:Array<Any?>) {
        var rval:Long = 0
        withContext(Dispatchers.Default) {
            Log.e(TAG, "doInBackground")

            // A non-ACAuthClient first param is ignored, and any auth set earlier is reused.
            if (params.isNotEmpty() && params[0] is ACAuthClient ) {
                auth = params[0] as ACAuthClient
            }
            // With no client, the null-safe calls below are skipped, atz_token becomes null and
            // rval stays 6000.
            if( auth == null ) {
                Log.e(TAG, "The First Param should be a valid ACAuthClient object")
                err = "The First Param should be a valid ACAuthClient object";
                rval = CCAPIOrchestrator.API_IMPLEMENTATION_CODE_FAILURE
            }
            auth?.burnAuthorization()
            atz_token = auth?.authorize( auth?.apiURL + "authorize")
            if(atz_token == null ) {
                // Only sets 5000 when a client existed, so a 6000 result is never overwritten.
                if (auth != null) {
                    err = auth?.lastErr;
                    rval = CCAPIOrchestrator.API_RESP_CODE_FAILURE
                }
            } else {
                rval = CCAPIOrchestrator.API_RESP_CODE_SUCCESS
            }
        }
        // Runs after withContext returns, so the callback fires on the caller's dispatcher.
        onExecuteCompleted(rval)
    }

    fun onExecuteCompleted(rval: Long?) {
        if (asyncTaskComplete != null) {
            Log.d(TAG, "onPostExecute():: ")
            asyncTaskComplete?.finished(rval, atz_token, err);
        }
    }

    /**
     * Returns this so registration can be chained before execute.
     */
    fun setRegisterAsyncTaskFinished(finishObject: CCAPITaskAuth.ICCAPITaskAuthComplete): CCAPITaskAuth {
        this.asyncTaskComplete = finishObject
        return this
    }

    interface ICCAPITaskAuthComplete {
        /**
         * Define the method that will be called when the onPostExecute() method is called. This should be implemented by any class (helper class for instance that want to be notified after it completes.
         * The activity or fragement implementing this method can interact with the activity's UI so we need to get back to the calling (UI) thread.
         * @param rval ( response code )
         */
        fun finished(rval: Long?, atz_token: ACAuthorizationToken?, err: String?)
    }

    companion object {
        // CLASS VARS
        private const val TAG: String = "CCAPITaskAuth"
    }
}
