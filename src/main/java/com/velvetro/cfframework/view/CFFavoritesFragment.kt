/*
 * Lists favorite contacts in a RecyclerView backed by CFContactStubAdapter. Tapping a row asks the
 * activity-scoped contact model to load that contact, logs an analytics event, and pushes the
 * "CFContact" view. Any earlier selected contact is cleared when the view is created, before a row
 * can be tapped. The screen itself is logged on each start.
 */
package com.velvetro.cfframework.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.ccframework.R
import com.velvetro.ccframework.fragment.CCBaseFragment
import com.velvetro.cfframework.adapter.CFContactStubAdapter
import com.velvetro.cfframework.adapter.CFRecyclerItemClickListener
import com.velvetro.cfframework.viewModel.CFContactViewModel

class CFFavoritesFragment : CCBaseFragment() {

    /**
     * The adapter is internal rather than private and stays null when ccHost is null at view
     * creation.
     */
    internal var adapter: CFContactStubAdapter? = null
    private var recyclerView: RecyclerView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.cf_frag_favorites, container, false)

        // Recycler
        recyclerView = view.findViewById(R.id.rv)
        // The layout manager and animator are set before the ccHost check. The adapter and the
        // item click listener, however, are attached only when ccHost is non-null.
        recyclerView?.layoutManager = LinearLayoutManager(ccHost)
        recyclerView?.itemAnimator = DefaultItemAnimator()

        val ccHost = this.ccHost
        if (ccHost != null) {

            title = ccHost.getString(R.string.favorites)
            // The contact model is scoped to the host activity, so the contact chosen here is the
            // same instance any later view on that activity gets. clearSelected drops the previous
            // choice first.
            val model = ViewModelProvider(ccHost).get(CFContactViewModel::class.java)

            // Clear any selected contact
            model.clearSelected()

            // Bind data to list
            val host = this.ccHost
            if (host != null) {
                adapter = CFContactStubAdapter(host)
                recyclerView?.adapter = adapter
            }

            // Click Listener
            recyclerView?.addOnItemTouchListener(object : CFRecyclerItemClickListener(ccHost, object : CFRecyclerItemClickListener.OnItemClickListener {

                // The position maps to an adapter object, and its id goes to getIndividual before
                // the contact view is pushed. For example, an id of 42 becomes 42L. A null
                // adapter, contact or id falls back to 0L rather than skipping the call.
                override fun onItemClick(v: View, position: Int) {
                    val contact = adapter?.getObject(position)

                    model.getIndividual(contact?.id?.toLong() ?: 0L)

                    // Log event
                    val bundle = Bundle()
                    bundle.putString(ccHost.resources.getString(R.string.analytics_event_parameter_category), ccHost.getString(R.string.analytics_event_select_fav))
                    // When the contact is null, the title parameter is put as null rather than
                    // omitted.
                    bundle.putString(ccHost.resources.getString(R.string.analytics_event_parameter_title), contact?.title)
                    ccHost.customFirebaseEvent(ccHost.resources.getString(R.string.analytics_event_contact_viewed), bundle)

                    // View Contact
                    val showContactAction = ACShowViewAction(ccHost)
                    showContactAction.view = "CFContact"
                    showContactAction.mode = "push"
                    showContactAction.execute()
                }
            }) {
            })
        }

        return view
    }

    /**
     * The favorites screen is logged on every start, including returns from the contact view.
     */
    override fun onStart() {
        super.onStart()

        val ccHost = this.ccHost
        if (ccHost != null) {
            ccHost.firebaseScreen(ccHost.getString(R.string.analytics_screen_favorites))
        }
    }

    companion object {

        const val TAG = "CFFavoritesFragment"
        const val VIEW_NAME = "CFFavorites"
    }

}
