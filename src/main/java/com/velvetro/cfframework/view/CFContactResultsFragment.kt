/*
 * Shows contact search results in a RecyclerView backed by a CFContactViewModel scoped to the host
 * activity, so its state is shared with anything else using that activity's model. LiveData
 * observers for the list, download count and searching flag push each change into the
 * CFContactAdapter through rv.post, and a scroll listener asks the model for further pages. Taps
 * go through a CFRecyclerItemClickListener to a click handler holding the adapter, model and host.
 */
package com.velvetro.cfframework.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velvetro.ccframework.R
import com.velvetro.ccframework.fragment.CCBaseFragment
import com.velvetro.cfframework.adapter.CFContactAdapter
import com.velvetro.cfframework.adapter.CFRecyclerItemClickListener
import com.velvetro.cfframework.viewModel.CFContactViewModel

open class CFContactResultsFragment : CCBaseFragment() {

    companion object {
        const val TAG = "CFContactResultsFrag"
        const val VIEW_NAME = "CFContactResults"
        const val KEY_SHOW_SUBTITLE = "ShowSubtitle"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val layoutManager = LinearLayoutManager(ccHost)
        val view = inflater.inflate(R.layout.cf_frag_contact_search_results, container, false)

        // Without the RecyclerView, or below without a host, the view is returned with no adapter
        // or observers attached.
        val rv = view.findViewById<RecyclerView>(R.id.rv) ?: return view
        rv.layoutManager = layoutManager
        rv.itemAnimator = DefaultItemAnimator()
        val host = ccHost ?: return view
        title = host.getString(R.string.providers)
        val adapter = CFContactAdapter(host)
        // getBoolean yields false when arguments exist but lack the key; the adapter's default is
        // kept only when there are no arguments.
        adapter.showSubtitle = arguments?.getBoolean(KEY_SHOW_SUBTITLE) ?: adapter.showSubtitle
        rv.adapter = adapter
        val model : CFContactViewModel = ViewModelProvider(host).get(CFContactViewModel::class.java)
        model.list.observe(viewLifecycleOwner, {
            rv.post {
                adapter.updateList(it)
            }
        })

        model.downloadCount.observe(viewLifecycleOwner, {
            rv.post {
                // Reads all three model values when the post runs; a missing searching value
                // counts as still searching.
                adapter.updateCount(model.downloadCount.value ?: 0, model.count.value ?: 0, model.searching.value ?: true)
            }
        })

        // Request the next page once the last item is fully visible
        rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // With 20 items this fires once position 19 is fully shown; an empty list reports
                // -1, which meets -1 too, so any scroll then requests a page.
                if (layoutManager.findLastCompletelyVisibleItemPosition() >= layoutManager.itemCount - 1) {
                    model.getNextPage()
                }
            }
        })

        val progressBar = view.findViewById<ProgressBar>(R.id.progress_bar)
        model.searching.observe(viewLifecycleOwner, {
            // The progress bar may be absent from the layout and is then skipped, while the
            // adapter still gets the searching flag and current zip.
            if (model.searching.value == true) {
                progressBar?.visibility = View.VISIBLE
            } else {
                progressBar?.visibility = View.GONE
            }
            rv.post {
                adapter.updateSearching(it)
                adapter.updateZip(model.zip.value ?: "")
            }
        })

        val clickHandler = object : CFContactItemClickHandler(adapter, model, host) {

        }
        rv.addOnItemTouchListener(object : CFRecyclerItemClickListener(host, clickHandler) {})

        return view
    }

    override fun onStart() {
        super.onStart()
        // Reports the providers screen name through the host on every start, including a return
        // from the background.
        ccHost?.firebaseScreen(ccHost?.getString(R.string.analytics_screen_providers))
    }
}
