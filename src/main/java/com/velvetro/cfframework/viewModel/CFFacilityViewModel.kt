/*
 * Runs facility searches and single-facility lookups against an authorized HTTP API and publishes
 * the results as LiveData. Search criteria sit in LiveData fields, and loadList reads them on the
 * IO dispatcher to build a paged query. It parses the JSON into a CFPagedList, then hands it to
 * onTaskDone on the caller's context, which updates list, count, page, pages and downloadCount.
 * getIndividual fetches one facility into selected, then loads its bitmap into image. authorize()
 * runs before every request, and searching is true while a page load is in flight.
 */
package com.velvetro.cfframework.viewModel

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.velvetro.acframework.util.ACHttp
import com.velvetro.cfframework.model.CFFacility
import com.velvetro.cfframework.model.CFPagedList
import java.io.IOException
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CFFacilityViewModel(application: Application) : CFAuthViewModel(application) {

    companion object {
        const val TAG: String = "CFFacilityViewModel"
    }

    //Query parameters
    var searching : MutableLiveData<Boolean> = MutableLiveData()
    /**
     * Path segments relative to apiBaseUrl; singleQueryUrl is requested as "facility/{id}".
     */
    val queryUrl : String = "facilities"
    val singleQueryUrl = "facility"
    val lat : MutableLiveData<String> = MutableLiveData()
    val lon : MutableLiveData<String> = MutableLiveData()
    val zip : MutableLiveData<String> = MutableLiveData()
    val city : MutableLiveData<String> = MutableLiveData()
    val type : MutableLiveData<String> = MutableLiveData()

    //Paging data
    val page : MutableLiveData<Int> = MutableLiveData()
    val count : MutableLiveData<Int> = MutableLiveData()
    /**
     * Total page count, recomputed after each list load; getNextPage only advances while page is
     * below it.
     */
    var pages : Int = 0
    /**
     * Highest page reached times the page size of 25; it only ever grows until clear() or init
     * resets it.
     */
    val downloadCount : MutableLiveData<Int> = MutableLiveData()

    //Current search results as List
    val list : MutableLiveData<List<CFFacility>> by lazy {
        // The first read of list starts a load of the first page using whatever criteria are set
        // at that moment.
        MutableLiveData<List<CFFacility>>().also {
            viewModelScope.launch { loadList() }
        }
    }

    //Currently selected individual
    private var selectedId : Long = 0
    val selected : MutableLiveData<CFFacility> by lazy {
        // This lazy load calls loadIndividual with id 0, which only logs and returns, so selected
        // stays empty until getIndividual is called.
        MutableLiveData<CFFacility>().also {
            viewModelScope.launch { loadIndividual() }
        }
    }

    //Illustration
    val image : MutableLiveData<Bitmap> by lazy {
        // Reading selected here can itself trigger selected's lazy init, and image_url is usually
        // null then, so loadImage just logs and returns.
        MutableLiveData<Bitmap>().also {
            viewModelScope.launch { loadImage(selected.value?.image_url) }
        }
    }

    init {
        lat.value = ""
        lon.value = ""
        zip.value = ""
        city.value = ""
        type.value = ""
        page.value = 0
        count.value = 0
        downloadCount.value = 0
        searching.value = true
    }

    /**
     * Resets criteria and paging counters but leaves type unchanged; it does not requery, so list
     * keeps its old contents until requery() runs.
     */
    fun clear() {
        lat.value = ""
        lon.value = ""
        zip.value = ""
        city.value = ""
        page.value = 0
        count.value = 0
        downloadCount.value = 0
        searching.value = true
    }

    /*
    Public method to facilitate load of info for a specific id
     */
    fun getIndividual(id : Long, distance : String? = null) {
        viewModelScope.launch { loadIndividual(id, distance)  }
    }

    /*
    Requery the search with current criteria
     */
    fun requery() {
        viewModelScope.launch { loadList() }
    }

    /*
    Load the next page of results if there is one
     */
    fun getNextPage() {
        // Elvis binds tighter than "<", so this is (page ?: 1) < pages; with page 2 of 4 it loads
        // page 3.
        if (page.value ?: 1 < pages) {
            viewModelScope.launch {
                loadList(if (page.value == null) 0 else page.value!! + 1)
            }
        }
    }

    /*
    Load a page in the full list of search results and flow it to the current search results when done
     */
    private suspend fun loadList(loadPage : Int = 0) {
        // Set before the IO switch so observers see the spinner state immediately.
        searching.value = true
        val result : CFPagedList<CFFacility> = withContext(Dispatchers.IO) {
            authorize()
            val http = ACHttp(apiBaseUrl)
            val headers = mapOf("Accept" to "application/json", "authorization" to "Bearer ${autz?.access_token}")
            val builder = StringBuilder()
            builder.append(queryUrl).append("?ac_group=$acgroup").append("&limit=25")
            // Page 0 sends no page parameter, leaving the server default, and onTaskDone treats it
            // as a first page.
            if (loadPage != 0) builder.append("&page=$loadPage")
            // Coordinates are sent only as a pair; one without the other is ignored.
            if (!lat.value.isNullOrBlank() && !lon.value.isNullOrBlank()) {
                builder.append("&lat=${lat.value}").append("&lon=${lon.value}")
            }
            if (!zip.value.isNullOrBlank()) {
                builder.append("&zip=${URLEncoder.encode(zip.value, "UTF-8")}")
            }
            if (!city.value.isNullOrBlank()) {
                builder.append("&city=${URLEncoder.encode(city.value, "UTF-8")}")
            }
            if (!type.value.isNullOrBlank()) {
                builder.append("&type=${URLEncoder.encode(type.value, "UTF-8")}")
            }
            val response = http.sendGet(builder.toString(), headers)
            // Any non-200 response yields an empty CFPagedList, which onTaskDone still applies to
            // the LiveData.
            if (response.code == 200) {
                val result = CFPagedList<CFFacility>()
                val entity = response.asJSONObject()
                val array = entity.getJSONArray("data")
                if (array.length() > 0) {
                    for (idx in 0..array.length() - 1) {
                        result.list.add(CFFacility(array.getJSONObject(idx)))
                    }
                }
                result.count = entity.getInt("count")
                result.page = entity.getInt("page")
                result.limit = entity.getInt("limit")
                result
            } else {
                Log.e(TAG,"FAIL: ${response.code} : ${response.msg} : ${response.resp}")
                CFPagedList<CFFacility>()
            }
        }

        // Runs back on viewModelScope's context, where setting LiveData values is permitted.
        onTaskDone(result, loadPage)
    }

    /*
    Handle load from list task completing
     */
    private fun onTaskDone(entity: CFPagedList<CFFacility>, loadPage : Int) {
        // Pages 0 and 1 both mean the first page, so they replace the list.
        if (loadPage < 2) {
            list.value = entity.list
        } else {
            (list.value as MutableList<CFFacility>?)?.addAll(entity.list)
            list.value = list.value
        }
        count.value = entity.count
        page.value = entity.page

        // For example, page 3 gives 75, which replaces a downloadCount of 50.
        if ((page.value ?: 0) * 25 > (downloadCount.value ?: 0)) downloadCount.value = (page.value ?: 0) * 25

        // With count 60 and limit 25, 2.4 rounds up to 3 pages.
        pages = Math.ceil(entity.count.toDouble() / entity.limit.toDouble()).toInt()
        searching.value = false
    }

    /*
    Load info for an individual
     */
     private suspend fun loadIndividual(id: Long = 0, distance : String? = null) {
         // Id 0 marks "nothing selected" and never reaches the network.
         if (id == 0L) {
             Log.w(TAG,"Attempt to load facility 0")
             selectedId = 0
             return
         }

        val facility = withContext(Dispatchers.IO) {
            authorize()
            val http = ACHttp(apiBaseUrl)
            val headers = mapOf("Accept" to "application/json", "authorization" to "Bearer ${autz?.access_token}")
            val response = http.sendGet("$singleQueryUrl/$id", headers)
            if (response.code == 200) {
                val entity = response.asJSONObject()
                CFFacility(entity.getJSONObject("data"))
            } else {
                Log.e(TAG, "FAIL: ${response.code} : ${response.msg} : ${response.resp}")
                CFFacility()
            }
        }

        // Distance comes from the caller, not the API response, and is attached before observers
        // see the facility.
        facility.distance = distance
        selected.value = facility
        // The image load is awaited, so selectedId changes only after the bitmap request finishes.
        loadImage(facility.image_url)
        selectedId = facility.id

    }

    /*
    Load an image, as a bitmap if it's an image type we recognize
     */
    internal suspend fun loadImage(urlString: String?) {
        if (urlString.isNullOrBlank()) {
            Log.w(TAG,"Attempt to load empty image url")
            return
        }
        val bitmap : Bitmap? = withContext(Dispatchers.IO) {
            // Only IOException is caught; data that isn't a recognized image makes decodeStream
            // return null instead.
            try {
                val url = URL(urlString)
                val connection = url.openConnection()
                val inputStream = connection.getInputStream()
                BitmapFactory.decodeStream(inputStream)
            } catch (ex: IOException) {
                Log.e(TAG, "Could not load the image at $urlString")
                null
            }
        }
        // If loading or decoding fails, the previous bitmap is kept.
        if (bitmap != null) {
            image.value = bitmap
        }
    }


}
