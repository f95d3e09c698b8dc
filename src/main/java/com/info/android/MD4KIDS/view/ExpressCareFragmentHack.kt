/*
 * Adds distance and wait time to the entries of a dynamic list menu. It does this by matching each
 * menu element's title to a facility title from the activity-scoped CFFacilityViewModel.
 * onCreateView shows an indeterminate bar when ccHost is set. onActivityCreated then gets the
 * model, starts observing its list and requests a location; the location result sets lat and lon
 * and triggers a requery. Each list emission hides the bar, rewrites the subtitles of matching
 * menu elements and refreshes the adapter.
 */
package com.info.android.MD4KIDS.view

import android.location.Location
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.lifecycle.ViewModelProvider
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.fragment.dynamicmenu.CCFragListMenu
import com.velvetro.cfframework.viewModel.CFFacilityViewModel
import info.selfcare.northpointpeds.R

/* Dynamic Menu Fragment for Express Care
 * extends CCFragListMenu */
class ExpressCareFragmentHack : CCFragListMenu() {

    //Busy indicator, hidden once the facility list arrives
    private var progressBar: ProgressBar? = null

    /**
     * The bar is looked up only when ccHost is set; otherwise progressBar stays null and the hide
     * in the observer does nothing.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val rootView = super.onCreateView(inflater, container, savedInstanceState)
        if (ccHost != null) {
            progressBar = rootView?.findViewById(R.id.indeterminateBar)
            progressBar?.visibility = View.VISIBLE
        }

        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {

        super.onActivityCreated(savedInstanceState)
        //Guard for ccHost being set == activity not null
        ccHost?.let {
            // The same instance that ExpressCareFragment uses when both are hosted by one
            // activity.
            val model = ViewModelProvider(it).get(CFFacilityViewModel::class.java)
            observeViewModel(model)
            //Get GPS Location
            it.tryGetLocation(object : CCHostActivity.OnLocationDataRetrieved {
                override fun dataRetrieved(locationResult: Location?) {
                    model.lat.value = locationResult?.latitude.toString()
                    model.lon.value = locationResult?.longitude.toString()
                    model.requery()
                    Log.e(ExpressCareFragment.TAG, "Distance calc from " + model.lat.value.toString() + " " + model.lon.value.toString())
                }
            })
        }
    }

    /**
     * Titles are matched after stripping every character outside a-z, A-Z and 0-9 and lowercasing.
     * For example, "Express Care #2" and "express care 2" both become "expresscare2". A null title
     * becomes "", so two null titles match each other.
     */
    private fun observeViewModel(viewModel: CFFacilityViewModel) {

        //Observe/subscribe to viewmodel list updates
        viewModel.list.observe(viewLifecycleOwner, {
            //Map dynamic menu here
            //hide busy
            progressBar?.visibility = View.INVISIBLE
            // A null list skips both the menu rewrite and the adapter refresh, but the bar has
            // already been hidden.
            it?.let { facilities ->
                menu?.let { listMenu ->
                    for (section in listMenu.sections!!) {
                        for (element in section.elements!!) {

                            for (entry in facilities) {
                                //NOTE THIS IS SPECIFIC TO EXPRESS CARE MATCHING UP WITH CCAPI ONLY
                                //Compare label and title stripped of non-alphanumerican
                                try {
                                    val elemTitle = if (element.title != null) element.title?.replace("[^a-zA-Z0-9]".toRegex(), "")?.toLowerCase() else ""
                                    val listTitle = if (entry.title != null) entry.title?.replace("[^a-zA-Z0-9]".toRegex(), "")?.toLowerCase() else ""

                                    // The first matching facility wins; break leaves only the
                                    // facility loop, and matching continues with the next element.
                                    if (elemTitle == listTitle) {
                                        //Update with distance and wait time
                                        var subtitle = if (entry.distance != null) "Distance " + entry.distance.toString() + " miles" else null
                                        val waitTime = entry.wait_time
                                        // When a facility has neither distance nor wait time, the
                                        // element keeps its existing subtitle and no other
                                        // facility is tried for it.
                                        if (subtitle == null && waitTime == null) {
                                            break
                                        }
                                        // With distance 2.5 and wait "15 min" this gives "Distance
                                        // 2.5 miles; 15 min". With only the wait it gives "15
                                        // min", and with only the distance it gives "Distance 2.5
                                        // miles".
                                        subtitle = if (subtitle == null) waitTime else if (waitTime != null) subtitle + "; " + waitTime else subtitle
                                        //Overwrite timecost subtitle with distance and wait time
                                        element.subtitle = subtitle
                                        //Found our entry no more processing required
                                        break
                                    }
                                } catch (e: Exception) {
                                    //do nothing
                                }
                            }
                        }
                    }
                    menu = listMenu
                    // fillObjects rebuilds the adapter's rows from the edited menu, so the new
                    // subtitles show up.
                    adapter?.let { adp ->
                        adp.fillObjects(listMenu)
                    }
                }

                // Runs whenever the list is non-null, even if menu was null and nothing was
                // rewritten.
                adapter?.let { adp ->
                    adp.notifyDataSetChanged()
                }
            }
        })
    }
}
