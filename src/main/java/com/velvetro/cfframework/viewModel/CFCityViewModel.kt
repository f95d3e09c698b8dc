/*
 * Loads the city names for the configured access-control group from the API and tracks which city
 * is selected. The list is fetched lazily: the first read of list creates its LiveData and starts
 * load in viewModelScope, which later fills it.
 */
package com.velvetro.cfframework.viewModel

import android.app.Application
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.velvetro.acframework.util.ACHttp
import com.velvetro.cfframework.model.CFCity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CFCityViewModel(application: Application)
    : CFAuthViewModel(application)
{
    companion object {
        const val TAG = "CFCityViewModel"
    }
    val queryUrl = "facility/city-list"
    val selected = MutableLiveData<CFCity>()
    val selectedIdx = MutableLiveData<Int>()
    val list: MutableLiveData<List<CFCity>> by lazy {
        MutableLiveData<List<CFCity>>().also {
            viewModelScope.launch {
                load()
            }
        }
    }
    init {
        clear()
    }

    fun clear() {
        // An index of -1 with an empty CFCity means nothing is selected; init calls this so
        // observers start from that state.
        selectedIdx.value = -1
        selected.value = CFCity()
    }
    
    suspend fun load() {
        var cities = emptyList<CFCity>()
        withContext(Dispatchers.IO) {
            // Do network request on non-blocking coroutine scope.
            authorize()
            val http = ACHttp(apiBaseUrl)
            val headers = mapOf(
                "Accept" to "application/json",
                "authorization" to "Bearer ${autz?.access_token}"
            )
            val resp = http.sendGet("${queryUrl}?ac_group=${acgroup}", headers)
            if( resp.code == 200 ) {
                val cityList = mutableListOf<CFCity>()
                val jobj =  resp.asJSONObject()
                val jarr = jobj.getJSONArray("data")
                jarr.let { jAry ->
                    val last = jAry.length() -1
                    // last is -1 for an empty array, so the loop is skipped. Blank names are
                    // dropped, so ["A", " ", "B"] gives two cities.
                    if( last >= 0 ) {
                        for (idx in 0..last) {
                            val name = jAry.getString(idx)
                            if( name.isNotBlank()) {
                                cityList.add(CFCity(name))
                            }
                        }
                    }
                }
                cities = cityList.toList()
            } else {
                Log.e(TAG, "FAIL: ${resp.code} : ${resp.msg} : ${resp.resp}")
            }
        }

        // Runs after withContext returns, back on the caller's dispatcher. A failed request still
        // replaces the list with an empty one.
        list.value = cities
    }
}
