/*
 * Keeps contact-search filters, paging counters and the chosen contact in LiveData, and fetches
 * contacts over authorized HTTP GETs. Each load runs in viewModelScope. It switches to
 * Dispatchers.IO to authorize, build the query from the current filter values and parse the JSON,
 * then returns to the calling context to publish list, count and page. The pages total from one
 * list load is what lets getNextPage request the next page. Loading one contact publishes it and
 * then fetches its image into image.
 */
package com.velvetro.cfframework.viewModel

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.velvetro.acframework.util.ACHttp
import com.velvetro.cfframework.model.CFContact
import com.velvetro.cfframework.model.CFPagedList

import java.io.IOException
import java.net.URL
import java.net.URLEncoder

import kotlin.math.ceil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CFContactViewModel(application: Application): CFAuthViewModel(application) {
    companion object {
        const val TAG: String = "CFContactViewModel"
        /**
         * Sent as the limit parameter and also used to estimate downloaded rows, e.g. page 3 gives
         * 75.
         */
        const val PAGE_SIZE: Int = 25;
    }

    val queryUrl: String = "contacts"
    val singleQueryUrl: String = "contact"

    val lat: MutableLiveData<String> = MutableLiveData()
    val lon: MutableLiveData<String> = MutableLiveData()
    val zip: MutableLiveData<String> = MutableLiveData()
    val specialty: MutableLiveData<String> = MutableLiveData()
    val insurance: MutableLiveData<Long> = MutableLiveData()
    val city: MutableLiveData<String> = MutableLiveData()
    val name: MutableLiveData<String> = MutableLiveData()

    val page: MutableLiveData<Int> = MutableLiveData()
    val count: MutableLiveData<Int> = MutableLiveData()
    val downloadCount: MutableLiveData<Int> = MutableLiveData()
    var searching: MutableLiveData<Boolean> = MutableLiveData()
    /**
     * Set after every list load from the count and limit in the response; it stays 0 until a load
     * has finished, so getNextPage does nothing before then.
     */
    var pages = 0

    init
    {
        // Filters start blank, insurance 0 and counters 0, so the first query carries no filters.
        clear();
    }

    /**
     * The first read of list starts a first-page load, and observers get the result when it
     * finishes.
     */
    val list: MutableLiveData<List<CFContact>> by lazy {
        MutableLiveData<List<CFContact>>().also {
            viewModelScope.launch { loadList() }
        }
    }

    private var selectedId: Long = 0;
    /**
     * The first access launches loadIndividual with id 0, which only logs and resets selectedId,
     * so the value stays unset until getIndividual or clearSelected.
     */
    val selected: MutableLiveData<CFContact> by lazy {
        MutableLiveData<CFContact>().also {
            viewModelScope.launch { loadIndividual() }
        }
    }

    /**
     * Reading image initializes selected first and uses whatever image_url it holds at that
     * moment.
     */
    val image: MutableLiveData<Bitmap> by lazy {
        MutableLiveData<Bitmap>().also {
            viewModelScope.launch { loadImage(selected.value?.image_url) }
        }
    }

    fun clear()
    {
        lat.value = ""
        lon.value = ""
        zip.value = ""
        specialty.value = ""
        insurance.value = 0
        city.value = ""
        name.value = ""
        page.value = 0
        count.value = 0
        downloadCount.value = 0
        searching.value = true
    }

    fun clearSelected()
    {
        selected.value=CFContact()
        selectedId = 0
    }

    fun getIndividual(id: Long)
    {
        viewModelScope.launch { loadIndividual(id) }
    }

    /**
     * Resets the counters and loads page 0, so the new result replaces the list instead of being
     * appended.
     */
    fun requery()
    {
        page.value=0
        count.value=0
        downloadCount.value=0
        viewModelScope.launch { loadList() }
    }

    fun getNextPage()
    {
        // A null page counts as 1, and a next page is requested only while page < pages, e.g. with
        // pages 3, page 2 loads 3 and page 3 stops.
        if( (page.value?: 1) < pages )
        {
            viewModelScope.launch { loadList(page.value?.plus(1) ?: 0) }
        }
    }

    private suspend fun loadList(loadPage: Int = 0)
    {
        // Set before the thread switch so observers see the search start at once.
        searching.value=true

        val result = withContext(Dispatchers.IO){
            authorize()

            val local_http = ACHttp(apiBaseUrl)
            val localHeaders = mapOf("Accept" to "application/json","authorization" to "Bearer ${autz?.access_token}")

            val urlBuild = StringBuilder()
            urlBuild.append("$queryUrl?ac_group=${acgroup}&limit=${PAGE_SIZE}")
            // Page 0 sends no page parameter.
            if( loadPage != 0 )
            {
                Log.e(TAG,"loading page ${loadPage}")
                urlBuild.append("&page=${loadPage}")
            }
            // Location is sent only when both coordinates are present, and the values are not
            // URL-encoded.
            if(!lat.value.isNullOrBlank() && !lon.value.isNullOrBlank())
            {
                urlBuild.append("&lat=${lat.value}&lon=${lon.value}")
            }
            if(!zip.value.isNullOrBlank())
            {
                urlBuild.append("&zip=${URLEncoder.encode(zip.value, "UTF-8")}")
            }
            if(!name.value.isNullOrBlank())
            {
                urlBuild.append("&search=${URLEncoder.encode(name.value, "UTF-8")}")
            }
            if(!specialty.value.isNullOrBlank())
            {
                urlBuild.append("&allSpecialty=${URLEncoder.encode(specialty.value, "UTF-8")}")
            }
            if(!city.value.isNullOrBlank())
            {
                urlBuild.append("&city=${URLEncoder.encode(city.value, "UTF-8")}")
            }
            // Insurance 0 means no insurance filter.
            if( (insurance.value?:0L) != 0L)
            {
                urlBuild.append("&insurance=${insurance.value}")
            }
            val resp = local_http.sendGet(urlBuild.toString(), localHeaders)
            val retVal = CFPagedList<CFContact>()
            // Any other status is logged and yields the empty CFPagedList.
            if(resp.code==200)
            {
                val jData = resp.asJSONObject()

                val contacts = jData.getJSONArray("data")
                for (i in 0 until contacts.length()) {
                    retVal.list.add(CFContact(contacts.getJSONObject(i)))
                }
                retVal.count = jData.getInt("count")
                retVal.page = jData.getInt("page")
                retVal.limit = jData.getInt("limit")
            }
            else
            {
                Log.e(TAG,"FAIL: ${resp.code} : ${resp.msg} : ${resp.resp}")
            }
            retVal
        }

        searching.value=false
        Log.e(TAG,"loadPage: ${loadPage} result.count: ${result.count} result.limit: ${result.limit} result.page: ${result.page}")
        // Pages 0 and 1 replace the list and later pages append to it. Appending works only when
        // the current value is a MutableList, and reassigning the same list notifies observers.
        if( loadPage < 2 ) {
            list.value = result.list
        }
        else
        {
            // later pages are appended to the already loaded list
            val cList = list.value as MutableList<CFContact>?
            cList?.addAll(result.list)
            list.value=list.value
        }
        count.value=result.count
        page.value=result.page

        // downloadCount keeps the highest page × PAGE_SIZE seen, e.g. page 2 gives 50. Only clear
        // or requery lowers it.
        val loaded = (page.value?:0) * PAGE_SIZE
        if( loaded > (downloadCount.value ?: 0) )
        {
            downloadCount.value = loaded
        }
        // The count is rounded up to whole pages, e.g. count 60 with limit 25 gives 2.4, which
        // becomes 3.
        pages = ceil(result.count.toDouble() / result.limit.toDouble()).toInt()
        Log.e("CFAuthViewModel","pages: ${pages}, nc: ${loaded} downloadCount.value: ${downloadCount.value.toString()}")
    }

    private suspend fun loadIndividual(id: Long = 0)
    {
        // Id 0 is treated as no contact: nothing is fetched and selected is left unchanged.
        if(id==0L)
        {
            Log.w(TAG,"Attempt to load contact 0");
            selectedId=0;
            return;
        }
        val result = withContext(Dispatchers.IO){
            authorize()
            val local_http = ACHttp(apiBaseUrl)
            val localHeaders = mapOf("Accept" to "application/json","authorization" to "Bearer ${autz?.access_token}")
            val resp = local_http.sendGet("${singleQueryUrl}/${id}",localHeaders)
            var retVal = CFContact()
            if(resp.code==200) {
                retVal = CFContact(resp.asJSONObject().getJSONObject("data"))
            }
            else {
                Log.e(TAG,"FAIL: ${resp.code} : ${resp.msg} : ${resp.resp}")
            }
            retVal
        }
        // The contact is published before its image is fetched. The image keeps its previous
        // bitmap if the new URL is blank or cannot be loaded or decoded.
        selected.value = result
        // The image load suspends this coroutine, so selectedId changes only after the image
        // attempt ends.
        loadImage(result.image_url)
        selectedId = result.id;
    }


    suspend fun loadImage(url: String?): Unit
    {
        // A null or blank URL leaves the current image as it is.
        if( url == null || url.isNullOrBlank() )
        {
            Log.w(TAG,"Attempt to load empty image url")
            return;
        }

        val bitmap = withContext(Dispatchers.IO)
        {
            try {
                val urlObj = URL(url)
                // Only IOException is caught, and data that cannot be decoded yields null, not an
                // exception.
                BitmapFactory.decodeStream(urlObj.openConnection().getInputStream())
            } catch (ex: IOException) {
                Log.e(TAG, "Could not load the image at ${url}")
                null
            }
        }
        if( bitmap != null )
            image.value = bitmap
    }
}
