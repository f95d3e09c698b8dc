/*
 * Shows a scrolling list of nearby facilities with distance and wait time, fed by a
 * CFFacilityViewModel that belongs to the host activity. onCreateView inflates the layout and sets
 * up the adapter. It then asks the host for a location; the result is written into the model's lat
 * and lon before a requery. The model's list, downloadCount and searching LiveData push their
 * changes into the adapter. Scrolling to the end requests the next page, and tapping a row loads
 * that facility and pushes a facility view. All of this wiring runs only when the recycler view
 * exists and ccHost is set; otherwise the plain inflated layout is returned.
 */
package com.info.android.MD4KIDS.view

import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.cfframework.adapter.CFFacilityAdapter
import com.velvetro.cfframework.adapter.CFRecyclerItemClickListener
import com.velvetro.cfframework.view.CFFacilityResultsFragment
import com.velvetro.cfframework.viewModel.CFFacilityViewModel
import info.selfcare.northpointpeds.R

/* AC Express Care Fragment displays for browsing of local
   express care facility options */
class ExpressCareFragment : CFFacilityResultsFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // Kept outside the guard because the scroll listener below reads its visible positions to
        // decide when to page.
        val layoutManager = LinearLayoutManager(ccHost)

        val rootView = inflater.inflate(R.layout.express_care_frag, container, false)
        val saveMySpotImage = rootView.findViewById<TextView>(R.id.save_my_spot_image)
        val saveMySpot = rootView.findViewById<LinearLayout>(R.id.save_my_spot)
        val recyclerView = rootView.findViewById<RecyclerView>(R.id.rv)

        if (recyclerView != null) {
            recyclerView.layoutManager = layoutManager
            recyclerView.itemAnimator = DefaultItemAnimator()

            //Guard for ccHost being set == activity not null
            ccHost?.let { ccHost ->

                // Page title
                val pageTitle = ccHost.getString(R.string.express_care_title)
                title = pageTitle

                // FontAwesome for Save My Spot Image
                val fontawesomeTypefaceManager = ccHost.typefaceManager
                // If the host has no typeface manager, the safe call assigns null and the text
                // view keeps the default typeface.
                saveMySpotImage.typeface = fontawesomeTypefaceManager?.getTypefaceSafe("fontawesome")

                saveMySpot.setOnClickListener {
                    val i = Intent(Intent.ACTION_VIEW)
                    i.data = Uri.parse("http://www.pediatric-hospital.example/our-services/childrens-express-care")
                    startActivity(i)
                }

                //Display with distance
                val adapter = CFFacilityAdapter(ccHost, false).apply {
                    //Add wait time to distance
                    this.addWaitTimeToDistance = true
                    //Hide address
                    this.showAddress = false
                }
                recyclerView.adapter = adapter
                // Scoping the model to ccHost means any other fragment that asks the same
                // activity, such as ExpressCareFragmentHack, gets this same instance and its
                // state.
                val model = ViewModelProvider(ccHost).get(CFFacilityViewModel::class.java)
                //Get GPS Location
                ccHost.tryGetLocation(object : CCHostActivity.OnLocationDataRetrieved {
                    // The requery's results arrive through the list observer below; LiveData hands
                    // an observer the latest value when it starts observing, so registering the
                    // observers after this call does not lose an early result.
                    override fun dataRetrieved(locationResult: Location?) {
                        model.lat.value = locationResult?.latitude.toString()
                        model.lon.value = locationResult?.longitude.toString()
                        model.requery()
                        // Logged at error level under TAG, so the coordinates show up even in
                        // filtered logs.
                        Log.e(TAG, "Distance calc from " + model.lat.value.toString() + " " + model.lon.value.toString())
                    }
                })

                // Observers are tied to viewLifecycleOwner, so they stop when this view is
                // destroyed. Posting defers the adapter update until the recycler view's current
                // layout pass has finished.
                model.list.observe(viewLifecycleOwner,  {
                    recyclerView.post(Runnable { adapter.updateList(it) })
                })

                // The three counts are read straight from the model rather than from the emitted
                // value; unset values fall back to 0, 0 and searching = true.
                model.downloadCount.observe(viewLifecycleOwner, {
                    recyclerView.post(Runnable {
                        adapter.updateCount(
                            model.downloadCount.value ?: 0,
                            model.count.value ?: 0,
                            model.searching.value ?: true
                        )
                    })
                })
                //Handle/Trigger get next page
                recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        super.onScrolled(recyclerView, dx, dy)
                        //Load the next page once the last item is fully visible
                        if (layoutManager.findLastCompletelyVisibleItemPosition() >= layoutManager.itemCount - 1) {
                            // With 20 rows, itemCount - 1 is 19, so this fires once row 19 is
                            // fully shown. It fires again on every scroll callback while that row
                            // stays visible, so getNextPage can be called several times in a row.
                            model.getNextPage()
                        }
                    }
                })
                // The bar may be missing from the layout, which is why every use below goes
                // through a safe call.
                var pbar = rootView.findViewById<ProgressBar>(R.id.progress_bar)

                // Runs on each change of searching: the bar is shown while it is true. The adapter
                // also gets the current zip, or "" when none is set.
                model.searching.observe(viewLifecycleOwner, {
                    //Update UI
                    if (model.searching.value == true) {
                        pbar?.visibility = View.VISIBLE
                    } else {
                        pbar?.visibility = View.GONE
                    }
                    recyclerView.post(Runnable {
                        adapter.updateSearching(it)
                        adapter.updateZip(model.zip.value ?: "")
                    })
                })
                recyclerView.addOnItemTouchListener(

                    object : CFRecyclerItemClickListener(
                        ccHost,
                        object : CFRecyclerItemClickListener.OnItemClickListener {
                            override fun onItemClick(view: View, position: Int) {

                                // The touch listener's position indexes directly into the
                                // adapter's current list.
                                val facility = adapter.getObject(position)
                                // Called before the view is pushed, so the model is already
                                // loading this facility when the detail view appears.
                                model.getIndividual(facility.id)

                                // The analytics bundle carries a category and the facility title
                                // under keys taken from string resources.
                                val bundle = Bundle()
                                bundle.putString(
                                    ccHost.resources.getString(R.string.analytics_event_parameter_category),
                                    ccHost.getString(R.string.analytics_event_select_prov)
                                )
                                bundle.putString(
                                    ccHost.resources.getString(R.string.analytics_event_parameter_title),
                                    facility.title
                                )
                                ccHost.customFirebaseEvent(
                                    ccHost.resources.getString(R.string.analytics_event_contact_viewed),
                                    bundle
                                )
                                // Pushes the "CFFacility" view onto the host's navigation.
                                val action = ACShowViewAction(ccHost)
                                action.view = "CFFacility"
                                action.mode = "push"
                                action.execute()
                            }
                        }) {}
                )

            }
        }
        // Returned even when the guards above skipped all the wiring.
        return rootView
    }

    companion object {
        const val CC_NAME = "expressCare"
        /**
         * Also used by ExpressCareFragmentHack for its location log line.
         */
        const val TAG = "FragExpressCare"
    }
}
