/*
 * Shows a scrolling list of facilities from a view model shared through the host, loading more
 * results as the user reaches the bottom and opening a detail view on tap. onCreateView inflates
 * the layout and attaches a CFFacilityAdapter to the RecyclerView. It then observes the model's
 * list, downloadCount and searching values, and each observer posts its adapter update onto the
 * RecyclerView. Scrolling calls getNextPage, and a tap calls getIndividual, logs an analytics
 * event and pushes the "CFFacility" view. If the RecyclerView or host is missing, the inflated
 * view is returned with nothing attached.
 */
package com.velvetro.cfframework.view

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.ccframework.R
import com.velvetro.ccframework.fragment.CCBaseFragment
import com.velvetro.cfframework.adapter.CFContactBaseAdapter
import com.velvetro.cfframework.adapter.CFFacilityAdapter
import com.velvetro.cfframework.adapter.CFRecyclerItemClickListener
import com.velvetro.cfframework.viewModel.CFFacilityViewModel

open class CFFacilityResultsFragment : CCBaseFragment() {

    companion object {
        const val VIEW_NAME = "CFFacilityResults"
        private const val TAG = "CFFacilityResultsFrag"
        /**
         * Argument key read as a Boolean into adapter.showAddress; the subtitle flag is read with
         * the literal key "ShowSubtitle" instead.
         */
        const val KEY_SHOW_ADDRESS = "ShowAddress"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)

        // Created outside the RecyclerView block so the scroll listener below can query it for
        // positions.
        val layoutManager = LinearLayoutManager(ccHost as Context)
        val view = inflater.inflate(R.layout.cf_frag_contact_search_results, container, false)

        val rv = view.findViewById(R.id.rv) as RecyclerView?

        rv?.let { recyclerView ->
            recyclerView.layoutManager = layoutManager
            recyclerView.itemAnimator = DefaultItemAnimator()

            ccHost?.let { host ->
                title = host.getString(R.string.find_a_location)

                //create the adapter
                val adapter = CFFacilityAdapter(host)
                // Bundle.getBoolean returns false for an absent key, so the adapter default is
                // kept only when arguments itself is null; arguments without ShowAddress set
                // showAddress to false.
                adapter.showAddress = arguments?.getBoolean(KEY_SHOW_ADDRESS) ?: adapter.showAddress
                adapter.showSubtitle = arguments?.getBoolean("ShowSubtitle") ?: adapter.showSubtitle

                recyclerView.adapter = adapter

                //get the view model
                val model = ViewModelProvider(host).get(CFFacilityViewModel::class.java)

                //register an observer for the list
                model.list.observe(viewLifecycleOwner, { list ->
                    recyclerView.post {
                        // Observing with viewLifecycleOwner stops updates once the view is
                        // destroyed; posting defers the adapter change until the RecyclerView's
                        // queued work runs.
                        adapter.updateList(list)
                    }
                })

                //register an observer for the download count
                model.downloadCount.observe(viewLifecycleOwner, {
                    recyclerView.post {
                        // Reads every value from the model rather than the emitted one; an unset
                        // searching flag counts as true here but as false in the searching
                        // observer below.
                        adapter.updateCount(model.downloadCount.value ?: 0, model.count.value ?: 0, model.searching.value ?: true)
                    }
                })

                //register the scroll listener
                recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        super.onScrolled(recyclerView, dx, dy)

                        //is the scroll view at the bottom
                        if (layoutManager.findLastCompletelyVisibleItemPosition() >= layoutManager.itemCount - 1) {
                            model.getNextPage()
                        }
                    }
                })

                //register an observer for the searching flag
                val progressBar = view.findViewById(R.id.progress_bar) as ProgressBar?
                model.searching.observe(viewLifecycleOwner, {
                    // Progress bar visibility follows the searching flag; a layout without the bar
                    // just skips this.
                    if (model.searching.value == true) {
                        progressBar?.visibility = View.VISIBLE
                    }
                    else {
                        progressBar?.visibility = View.GONE
                    }
                    recyclerView.post {
                        adapter.updateSearching(it)
                        // An unset zip is passed as an empty string.
                        adapter.updateZip(model.zip.value ?: "")
                        adapter.updateCount(model.downloadCount.value ?: 0, model.count.value ?: 0, model.searching.value ?: false)
                    }
                })

                //set the on click handler
                recyclerView.addOnItemTouchListener(
                    object :  CFRecyclerItemClickListener(
                        host,
                        object : CFRecyclerItemClickListener.OnItemClickListener {
                            override fun onItemClick(v: View, position: Int) {
                                val facility = adapter.getObject(position)
                                // The clicked position selects the adapter item, and its distance
                                // text is built from the current zip.
                                model.getIndividual(facility.id, CFContactBaseAdapter.buildDistanceText(facility, host, model.zip.value ?: ""))

                                //record the event
                                val bundle = Bundle()
                                bundle.putString(host.resources.getString(R.string.analytics_event_parameter_category), host.getString(R.string.analytics_event_select_loc))
                                bundle.putString(host.resources.getString(R.string.analytics_event_parameter_title), facility.title)
                                // Event name and parameter keys all come from string resources.
                                host.customFirebaseEvent(host.resources.getString(R.string.analytics_event_contact_viewed), bundle)

                                //show the individual screen
                                val showViewAction = ACShowViewAction(host)
                                showViewAction.view = "CFFacility"
                                // Shows the detail screen with the "push" mode.
                                showViewAction.mode = "push"
                                showViewAction.execute()
                            }
                        }
                    ){

                    }
                )
            }
        }

        return view
    }
}
