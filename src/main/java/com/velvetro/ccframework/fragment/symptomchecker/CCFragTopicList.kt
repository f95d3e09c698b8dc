/*
 * Shows a clickable list of symptom checker rows and pushes the next screen for whichever row is
 * tapped. The host supplies the encounter and content provider, and the caller must set `type`,
 * `title` and the rows through `setTopicList` before the view is created, because `onCreateView`
 * reads them once. In body area mode a tap either opens another instance of this fragment with
 * that area's topic list or opens a topic. Opening a topic goes to `CCFragProblem` or to a special
 * topic screen. In any other mode each row is a parent-advice title that opens a special topic
 * screen.
 */
package com.velvetro.ccframework.fragment.symptomchecker

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.nav.ACTransactionConfig
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.CCRowData
import com.velvetro.ccframework.adapter.CCSectionBaseAdapter
import com.velvetro.ccframework.adapter.sc.CCTopicListAdapter
import com.velvetro.ccframework.fragment.CCBaseFragment
import com.velvetro.ccframework.fragment.mustache.CCFragSpecialTopic
import com.velvetro.ccframework.symptomchecker.data.content.SCPAMTitle
import com.velvetro.ccframework.symptomchecker.data.content.SCSpecialTopic
import com.velvetro.ccframework.symptomchecker.data.content.SCTitle
import com.velvetro.ccframework.symptomchecker.data.content.SCTopic
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEEncounter
import com.velvetro.ccframework.symptomchecker.data.encounter.SCETopicStub

class CCFragTopicList : CCBaseFragment() {

    /**
     * Filled by `setTopicList` before the view exists; onCreateView hands it to the adapter once,
     * so later changes are not shown.
     */
    protected var rows: List<CCRowData> = listOf()

    protected var adapter: CCTopicListAdapter? = null

    private var encounter: SCEEncounter? = null

    /**
     * Read when the view is built and again on every click; only `TYPE_BODY_AREA_LIST` is tested,
     * so the default 0 behaves like the parent-advice list.
     */
    var type: Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedState: Bundle?): View? {
        super.onCreateView(inflater, container, savedState)

        val view = inflater.inflate(R.layout.ac_frag_ba_topic_list, container, false)
        val list = view.findViewById<RecyclerView>(R.id.list)

        val cchost = ccHost
        if (cchost != null) {
            encounter = cchost.encounter
            // The click lambda reads `adapter` when a row is tapped, so it sees the adapter
            // assigned on this line.
            adapter = CCTopicListAdapter(cchost, { rowData: CCRowData ->
                val position = adapter?.getItemPosition(rowData)
                // Only rows, not section headers, react to a click
                val isShowTopic = position != null && adapter?.getItemViewType(position) == CCSectionBaseAdapter.TYPE_ROW
                if (isShowTopic && position != null) {
                    if (type == TYPE_BODY_AREA_LIST) {
                        // Rows strictly past the divider are body areas. For example, with the
                        // divider at 4, position 6 opens that area's topic list, while position 2
                        // is treated as an `SCTitle` topic.
                        if (position > adapter?.otherBodyAreasDividerPosition!!) {
                            bodyAreaSelected(adapter?.getRowData(position)?.text?: "")
                        } else {
                            val title = adapter!!.getRowData(position)?.getObject() as SCTitle?
                            if (title != null) {
                                topicSelected(title)
                            }
                        }
                    } else {
                        val title = adapter?.getRowData(position)?.getObject() as SCPAMTitle?
                        val pam = cchost.scContentProvider?.getPAMTopic((title?.id?:"0").toInt())
                        val showViewAction = ACShowViewAction(cchost)
                        showViewAction.template = "specialtopic"
                        showViewAction.title = pam?.title
                        val fragment = CCFragSpecialTopic()
                        fragment.resource = pam?.id
                        fragment.type = "specialtopic-pam"
                        val stringRes = cchost.getString(R.string.analytics_screen_pam_topic)
                        fragment.setAnalyticsScreen(stringRes)
                        fragment.showViewAction = showViewAction
                        // The analytics event is sent before the push, using whatever `pam`
                        // resolved to, even if that is null.
                        firebaseEvent("view_parent_advice", "title" to pam?.title, "id" to pam?.id)
                        cchost.showFragment(fragment, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
                    }
                }
            })


            if (adapter != null) {
                if (type == TYPE_BODY_AREA_LIST) {
                    // Only body area lists pass the fragment title and encounter to the adapter
                    // along with the rows.
                    adapter?.setRowValues(rows, title, encounter)
                } else {
                    adapter?.setRowValues(rows)
                }

                list.adapter = adapter
                list.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
            }
        }

        return view
    }

    private fun bodyAreaSelected(bodyArea: String?) {
        if(bodyArea != null) {
            // The chosen area is recorded in the shared encounter before the next list is built.
            encounter?.selectBodyArea(bodyArea)

            val cchost = ccHost
            if(cchost != null) {
                // Topics are filtered by area, by whether the age group is CHILD, and by gender
                // code, which falls back to "Any" when no encounter or code exists.
                val list = cchost.scContentProvider?.getBodyAreaTopicList(bodyArea, encounter?.getAgeGroup() == SCEEncounter.AgeGroup.CHILD, encounter?.getGenderCodeString() ?: "Any")
                val fragment = CCFragTopicList()
                fragment.type = TYPE_BODY_AREA_LIST
                // A null result leaves the new fragment with its empty default rows, so it still
                // opens with an empty list.
                if (list != null) {
                    fragment.setTopicList(list)
                }

                // The area name becomes the new fragment's title, which its own `onCreateView`
                // passes to the adapter.
                fragment.title = bodyArea
                cchost.showFragment(fragment, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
            }
        } else {
            Log.e(TAG, "bodyAreaSelected($bodyArea) : bodyArea was null")
        }
    }

    private fun topicSelected(title: SCTitle) {

        // The event fires before the host check, so it is logged even when no host is attached.
        firebaseEvent(
            "select_care_guide",
            "age_group" to encounter?.getAgeGroupLabel(),
            "title" to title.title,
            "id" to title.id)
        val cchost = ccHost
        if(cchost != null) {
            // A regular topic pushes `CCFragProblem` even if the lookup returned null; in that
            // case `setSCTopic` is simply skipped.
            if (!title.isSpecialtopic) {
                val topic: SCTopic? = cchost.scContentProvider?.getTopic(title.id ?: "0")
                val fragment = CCFragProblem()
                if (topic != null) {
                    fragment.setSCTopic(topic)
                }
                cchost.showFragment(fragment, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
            } else {
                val topic: SCSpecialTopic? = cchost.scContentProvider?.getSpecialTopic(title.id ?: "0")
                // Only the special topic path records the view in the encounter here. Missing
                // topic fields become empty strings in the stub.
                encounter?.topicViewed(SCETopicStub(topic?.id ?: "", topic?.title ?: "", "specialtopic"))

                val showViewAction = ACShowViewAction(cchost)
                showViewAction.template = "specialtopic"
                showViewAction.title = topic?.title
                val fragment = CCFragSpecialTopic()
                fragment.resource = topic?.id
                fragment.type = "specialtopic-st"
                // Only this special topic path calls `rightNavShowRules`; the parent-advice path
                // does not.
                fragment.rightNavShowRules(false, false)
                val stringRes = cchost.getString(R.string.analytics_screen_special_topic)
                fragment.setAnalyticsScreen(stringRes)
                fragment.showViewAction = showViewAction
                cchost.showFragment(fragment, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
            }
        }
    }

    fun setTopicList(rows: List<CCRowData>) {
        this.rows = rows
    }

    companion object {
        private const val TAG = "ACTopicListFrag"

        /**
         * Compared against `type` in the click handler and in `onCreateView` to choose body area
         * behaviour.
         */
        const val TYPE_BODY_AREA_LIST = 5000

        /**
         * The click handler never tests this value directly; any `type` other than
         * `TYPE_BODY_AREA_LIST` takes the parent-advice branch.
         */
        const val TYPE_PAM_CATEGORY_LIST = 5001
    }
}
