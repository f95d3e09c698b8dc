/*
 * Fetches the current group's specialty list from the backend and exposes it as LiveData, beside
 * the chosen entry and its index. The first read of list creates it and launches load in the view
 * model's scope; load authorizes, performs the GET on the IO dispatcher and publishes the parsed
 * specialties.
 */
package com.velvetro.cfframework.viewModel

import android.app.Application
import android.util.Log

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.velvetro.acframework.util.ACHttp
import com.velvetro.cfframework.model.CFSpecialty

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CFSpecialtyViewModel(application: Application) : CFAuthViewModel(application) {
    val queryUrl       = "contact/specialty-list"

    val selected    = MutableLiveData<CFSpecialty>()
    /**
     * Holds -1 when nothing is chosen; init calls clear, so both selection fields start in that
     * empty state.
     */
    val selectedIdx = MutableLiveData<Int>()
    val list: MutableLiveData<List<CFSpecialty>> by lazy {
        MutableLiveData<List<CFSpecialty>>().also {
            viewModelScope.launch { load() }
        }
    }

    init {
        clear()
    }

    fun clear() {
        selectedIdx.value = -1
        selected.value    = CFSpecialty()
    }

    suspend fun load() {
        var ret = listOf<CFSpecialty>()

        withContext(Dispatchers.IO) {
            authorize()
            val http = ACHttp(apiBaseUrl)
            val headers = mapOf(
                "Accept" to "application/json",
                "authorization" to "Bearer ${autz?.access_token}"
            )
            val respObj = http.sendGet("${queryUrl}?ac_group=$acgroup", headers)
            if (respObj.code == 200) {
                val specialties = ArrayList<CFSpecialty>()
                val jsonObj = respObj.asJSONObject()
                val data = jsonObj.getJSONArray("data")
                for (i in 0 until data.length()) {
                    val entity = data.getJSONObject(i)
                    specialties.add(CFSpecialty(entity))
                }
                ret = specialties.toList()
            } else {
                Log.e(TAG, "FAIL: ${respObj.code} : ${respObj.msg} : ${respObj.resp}")
            }
        }
        // Runs on the launching context after the IO block; on failure it publishes the empty
        // default list.
        list.value = ret
    }

    companion object {
        const val TAG = "CFSpecialtyViewModel"
    }
}
