package com.velvetro.ccframework.action

import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.nav.ACTransactionConfig
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.fragment.mustache.CCFragSpecialTopic

/**
 * Pushes the first aid document of the first symptom selected in the current symptom check.
 */
public class CCShowFirstAidAction(private val ccHost: CCHostActivity) : CCAction(ccHost, ACTION_TYPE_SHOW_FIRST_AID) {
    companion object {
        const val ACTION_TYPE_SHOW_FIRST_AID = "showFirstAid"
    }

    override fun execute(): Boolean {
        val symptom = ccHost.encounter.summary.symptomsSelected.firstOrNull()
        // The first aid document is looked up by the symptom's first_aid_id, falling back to id
        // "0".
        val firstAid = ccHost.scContentProvider?.getImage(symptom?.first_aid_id ?: "0")

        val showAction = ACShowViewAction(ccHost)
        showAction.template = "specialtopic"
        showAction.title = firstAid?.title
        val specialTopic = CCFragSpecialTopic()
        specialTopic.resource = firstAid?.id
        // This type string makes the special topic fragment show the resource as a first aid
        // image document.
        specialTopic.type = "specialtopic-fa"
        specialTopic.setAnalyticsScreen(ccHost.getString(R.string.analytics_screen_first_aid_topic))
        specialTopic.showViewAction = showAction
        ccHost.showFragment(specialTopic, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
        return true
    }
}
