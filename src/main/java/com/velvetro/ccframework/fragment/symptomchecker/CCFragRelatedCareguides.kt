/*
 * Shows the alternate topics of the topic in mTopic as a tappable list, with buttons to hop back
 * to the symptom browser or return to the root screen. mTopic must be assigned before the view is
 * created; with no host or no topic, the inflated layout is returned without a title, list or
 * button handlers. Each list row carries its alternate-topic object. Tapping a row logs an
 * analytics event, looks that topic up through the host's content provider and pushes a
 * CCFragProblem for it.
 */
package com.velvetro.ccframework.fragment.symptomchecker

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.nav.ACTransactionConfig
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.CCRowData
import com.velvetro.ccframework.adapter.sc.CCDosageAdapter
import com.velvetro.ccframework.fragment.CCBaseFragment
import com.velvetro.ccframework.symptomchecker.data.content.SCTopic
import com.velvetro.ccframework.symptomchecker.data.content.SCTopic_AltTopic_Alternate
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEEncounter

class CCFragRelatedCareguides: CCBaseFragment() {

    /**
     * Topic whose alternate topics are listed. It is read only when the view is created and when a
     * row is tapped, so setting it later does not rebuild the list.
     */
    var mTopic: SCTopic? = null

    /**
     * Taken from the host in onCreateView and used only for the age-group label in the selection
     * event.
     */
    private var encounter: SCEEncounter? = null
    private var adapter: CCDosageAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedState: Bundle?): View? {
        super.onCreateView(inflater, container, savedState)

        val view = inflater.inflate(R.layout.ac_frag_alt_topics, container, false)
        if (ccHost == null || mTopic == null) {
            return view
        }

        encounter = ccHost?.encounter
        title = mTopic?.title ?: ""

        val groupList: LinearLayout = view.findViewById(R.id.group_list)
        val btnNo: LinearLayout = view.findViewById(R.id.btn_no)
        val btnMainMenu: LinearLayout = view.findViewById(R.id.btn_main_menu)

        val btnNoIcon: TextView = view.findViewById(R.id.btn_no_icon)
        val btnMainMenuIcon: TextView = view.findViewById(R.id.btn_main_menu_icon)
        val alternateTopicList: RecyclerView = view.findViewById(R.id.list)

        btnNoIcon.typeface = ccHost?.typefaceManager?.getTypefaceSafe("ionicons")
        btnNoIcon.text = ccHost?.getIcon(ACHostActivity.ICONSET_IONICONS, "ion-md-arrow-dropleft-circle")

        btnMainMenuIcon.typeface = ccHost?.typefaceManager?.getTypefaceSafe("fontawesome")
        btnMainMenuIcon.text = ccHost?.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-th")

        alternateTopicList.layoutManager = LinearLayoutManager(context)

        //populate any alternate topics
        if (mTopic?.altTopic?.altTopics != null && (mTopic?.altTopic?.altTopics?.size ?: 0) > 0 ) {

            val rowDataList = ArrayList<CCRowData>()

            // The click callback recovers the alternate topic from the row's attached object. Rows
            // whose object is not an SCTopic_AltTopic_Alternate are ignored.
            adapter = CCDosageAdapter(inflater, ccHost!!) { row: CCRowData ->

                val obj = row.getObject() as? SCTopic_AltTopic_Alternate

                if (obj != null) {
                    topicSelected(obj)
                }
            }

            var rowData: CCRowData

            mTopic?.altTopic?.altTopics?.let {
                for (i in 0 until it.size) {
                    // A missing id falls back to "0". An id that does not parse also becomes row
                    // id 0, so several rows can share id 0.
                    val id = try {
                        Integer.parseInt(it[i].id ?: "0")
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                        0
                    }
                    rowData = CCRowData(it[i].title ?: "", id)
                    // Attaching the source object is what lets the click callback above find the
                    // chosen alternate topic again.
                    rowData.setObject(it[i])
                    rowDataList.add(rowData)
                }
            }

            adapter?.setRowValues(rowDataList)
            alternateTopicList.adapter = adapter

            // The group is made visible only here, when at least one alternate topic exists.
            groupList.visibility = View.VISIBLE

        }

        btnNo.setOnClickListener {
            ccHost?.hopBackwards("CCFragSymptomBrowser")
        }

        btnMainMenu.setOnClickListener {
            ccHost?.popToRoot()
        }

        return view
    }

    private fun topicSelected(alternateTopic: SCTopic_AltTopic_Alternate?) {

        firebaseEvent(
                "select_related_care_guide",
                Pair("age_group", encounter?.getAgeGroupLabel()),
                Pair("from_title", mTopic?.title),
                Pair("from_id", mTopic?.id),
                Pair("to_title", alternateTopic?.title),
                Pair("to_id", alternateTopic?.id)
        )

        // An alternate with no id is looked up as "0". If the lookup returns null, the new
        // CCFragProblem is still pushed, just without a topic set.
        val topic: SCTopic? = ccHost?.scContentProvider?.getTopic((alternateTopic?.id ?: "0"))

        val problem = CCFragProblem()

        if (topic != null) {
            problem.setSCTopic(topic)
        }

        ccHost?.showFragment(problem, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
    }

    override fun onStart() {
        super.onStart()
        // Screen view is reported on each start, so coming back to this screen logs it again.
        firebaseScreenView(ccHost?.getString(R.string.analytics_screen_alternate_topics))
    }
}
