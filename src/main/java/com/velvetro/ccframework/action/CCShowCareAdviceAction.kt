package com.velvetro.ccframework.action

import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.nav.ACTransactionConfig
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.fragment.mustache.CCFragCareAdvice

/**
 * Pushes the care advice of the symptom topic viewed last in the current symptom check.
 */
public class CCShowCareAdviceAction(private val ccHost: CCHostActivity) : CCAction(ccHost, ACTION_TYPE_SHOW_CARE_ADVICE) {
    companion object {
        const val ACTION_TYPE_SHOW_CARE_ADVICE = "showCareAdvice"
    }

    override fun execute(): Boolean {
        // When no topic has been viewed, the lookup uses id "0".
        val topic = ccHost.scContentProvider?.getTopic(ccHost.encounter.getLastSCETopicViewed()?.id ?: "0")
        // The care advice fragment builds its page itself; the action only carries its template
        // and title.
        val showAction = ACShowViewAction(ccHost)
        showAction.template = "careadvice"
        showAction.title = ccHost.getFlexibleString(R.string.with_context_care_advice_for, topic?.title ?: "")
        val careAdvice = CCFragCareAdvice()
        careAdvice.showViewAction = showAction
        ccHost.showFragment(careAdvice, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
        return true
    }
}
