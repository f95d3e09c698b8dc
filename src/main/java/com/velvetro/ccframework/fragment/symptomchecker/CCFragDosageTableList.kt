/*
 * Shows a list of dosage tables for either children or adults, chosen by isPeds. onCreateView
 * builds the list and wires CCDosageAdapter to a row handler. The handler looks up the dosage,
 * logs an analytics event and pushes a CCFragSpecialTopic for it. Rows come from the host's
 * scContentProvider. setPeds can run before or after the view exists: before, it only stores the
 * flag, which onCreateView then reads; after, it reloads the rows and the title. onStart reports a
 * screen view for whichever age group is set.
 */
package com.velvetro.ccframework.fragment.symptomchecker

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.nav.ACTransactionConfig
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.sc.CCDosageAdapter
import com.velvetro.ccframework.fragment.CCBaseFragment
import com.velvetro.ccframework.fragment.mustache.CCFragSpecialTopic

class CCFragDosageTableList  : CCBaseFragment() {
    companion object {
        private const val TAG = "CCFragDosageTableList"
    }

    /**
     * Null until onCreateView runs with a host, so setPeds uses it to tell whether the list
     * exists.
     */
    internal var adapter: CCDosageAdapter? = null
    /**
     * Defaults to the child tables unless setPeds(false) runs before the view is built.
     */
    internal var isPeds : Boolean = true

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedState: Bundle?): View {
        super.onCreateView(inflater, container, savedState)
        val view = inflater.inflate(R.layout.ac_frag_ba_topic_list, container, false)
        val recyclerView = view.findViewById<RecyclerView>(R.id.list).apply {
            layoutManager = LinearLayoutManager(context)
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        }

        // Without a host no adapter, rows or title are set, and the list stays empty.
        ccHost?.let { hostActivity ->
            // Selecting a row opens the matching dosage table as a special topic
            adapter = CCDosageAdapter(inflater, hostActivity) {
                val dosageId = it.id
                // The provider is queried by the row id as text. A missing provider or unknown id
                // falls to the else branch, which only logs.
                val dosage = hostActivity.scContentProvider?.getDosage("" + dosageId)
                if (dosage != null) {

                    firebaseEvent("view_dosage_table",
                            "age_group" to hostActivity.getString(
                                    if (isPeds) R.string.analytics_event_value_child
                                    else R.string.analytics_event_value_adult),
                            "title" to dosage.title,
                            "id" to dosage.id,
                            "from" to
                                    if (isPeds) hostActivity.getString(R.string.analytics_event_value_child_dosage_tables)
                                    else hostActivity.getString(R.string.analytics_event_value_adult_dosage_tables))

                    // The action carries the template and short title for the pushed fragment,
                    // while type and resource tell CCFragSpecialTopic which content to load.
                    val showViewAction = ACShowViewAction(hostActivity)
                    showViewAction.template = "specialtopic"
                    showViewAction.title = dosage.shortTitle
                    val frag = CCFragSpecialTopic()
                    frag.resource = dosage.id
                    frag.type = "specialtopic-d"
                    frag.setAnalyticsScreen(hostActivity.getString(R.string.analytics_screen_dosage_table))
                    frag.showViewAction = showViewAction
                    // PUSH navigation stacks the topic above this list.
                    hostActivity.showFragment(
                            frag,
                            ACTransactionConfig(ACBaseFragment.NavMode.PUSH)
                    )
                } else {
                    Log.e(TAG, "onCreateView no dosage found for: $dosageId")

                }
            }
            // If the provider or its rows are null, the adapter is left without rows.
            hostActivity.scContentProvider?.getDosageRows(isPeds)?.let { dosageRows ->
                adapter?.setRowValues(dosageRows)
            }

            recyclerView?.let { recyclerView ->
                recyclerView.setAdapter(adapter)
            }
            // Only the fragment's own title is set here; setPeds also pushes it to the host with
            // setTitle.
            this.title = if (isPeds) hostActivity.getString(R.string.title_child_dosage_tables) else hostActivity.getString(R.string.title_adult_dosage_tables)
        }

        return view
    }

    fun setPeds(doPeds: Boolean) {
        isPeds = doPeds
        ccHost?.scContentProvider?.getDosageRows(isPeds)?.let { dosageRows ->
            adapter?.setRowValues(dosageRows)
        }
        // Redraws the list with the other age group's rows; it does nothing while adapter is null.
        adapter?.notifyDataSetChanged()
        // Once the view exists, the title follows the age group too.
        if (adapter != null) ccHost?.let {
            title = it.getString(if (isPeds) R.string.title_child_dosage_tables else R.string.title_adult_dosage_tables)
            it.setTitle(title)
        }
    }

    override fun onStart() {
        super.onStart()
        // The screen name follows isPeds at start time, and a null host passes null.
        firebaseScreenView(
                if (isPeds) ccHost?.getString(R.string.analytics_screen_child_dosage_tables)
                else ccHost?.getString(R.string.analytics_screen_adult_dosage_tables))
    }

}
