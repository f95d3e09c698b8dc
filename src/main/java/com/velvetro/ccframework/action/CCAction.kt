/*
 * Resolves a generic action into a concrete action class by its type string. getSubclassAction
 * maps the known types to CC action classes, copies the stored JSON into the new object and sends
 * analytics. Unknown types are passed to ACAction's own resolution after analytics are sent.
 */
package com.velvetro.ccframework.action

import com.velvetro.acframework.data.action.ACAction
import com.velvetro.ccframework.CCHostActivity

public open class CCAction(host: CCHostActivity):ACAction(host) {
    companion object {
        private val TAG = "CCAction"
    }
    constructor(host: CCHostActivity, type: String) : this(host) {
        this.type = type
    }

    override fun getSubclassAction(): ACAction {
        // A missing type is treated as "nothing", so it resolves to CCNothingAction rather than to
        // the parent's handling.
        if (type == null) type = "nothing"
        var action: ACAction? = null
        when (type) {
            "showCareAdvice" -> action = CCShowCareAdviceAction(host as CCHostActivity)
            "showFirstAid" -> action = CCShowFirstAidAction(host as CCHostActivity)
            "share" -> action = CCShareAction(host as CCHostActivity)
            "showSelContact" -> action = CCShowSelectedContactAction(host as CCHostActivity)
            "ccShowAlert" -> action = CCShowAlertAction(host as CCHostActivity)
            "callPoisonControl" -> action = CCCallPoisonControlAction(host as CCHostActivity)
            "call911" -> action = CCCall911Action(host as CCHostActivity)
            "callDentist" -> action = CCCallDentistAction(host as CCHostActivity)
            "callDoctor" -> action = CCCallDoctorAction(host as CCHostActivity)
            "ccSubscribeToTopic" -> action = CCSubscribetToTopic(host as CCHostActivity)
            "ccShowMap" -> action = CCShowMapAction(host as CCHostActivity)
            "nothing" -> action = CCNothingAction(host as CCHostActivity)
            else -> {
                sendAFirebaseAnalytics()
                return super.getSubclassAction()
            }
        }
        // The new object starts empty, so the JSON this action was built from is replayed into it
        // to carry over its fields.
        if (jso != null) {
            action!!.fromJSON(jso!!)
        }
        // Analytics are sent on both paths, for known and unknown types alike.
        sendAFirebaseAnalytics()
        return action!!
    }
}
