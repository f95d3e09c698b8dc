package com.velvetro.cfframework.view

import android.os.Bundle
import android.view.View

import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.cfframework.adapter.CFContactAdapter
import com.velvetro.cfframework.adapter.CFRecyclerItemClickListener
import com.velvetro.cfframework.viewModel.CFContactViewModel

/**
 * Opens the tapped provider of a result list: loads it into the shared CFContactViewModel, logs
 * the contact_viewed event and pushes the "CFContact" view. A tap on the count header does nothing.
 */
open class CFContactItemClickHandler(
    val adapter: CFContactAdapter,
    val model: CFContactViewModel,
    val host: CCHostActivity
) : CFRecyclerItemClickListener.OnItemClickListener {

    override fun onItemClick(v: View, position: Int) {
        if (adapter.useHeader && position == 0) {
            return
        }
        val contact = adapter.getObject(position)
        model.getIndividual(contact.id)

        val bundle = Bundle()
        bundle.putString(host.resources.getString(R.string.analytics_event_parameter_category), host.getString(R.string.analytics_event_select_prov))
        bundle.putString(host.resources.getString(R.string.analytics_event_parameter_title), contact.title)
        host.customFirebaseEvent(host.resources.getString(R.string.analytics_event_contact_viewed), bundle)

        val showViewAction = ACShowViewAction(host)
        showViewAction.view = CFContactFragment.VIEW_NAME
        showViewAction.mode = "push"
        showViewAction.execute()
    }
}
