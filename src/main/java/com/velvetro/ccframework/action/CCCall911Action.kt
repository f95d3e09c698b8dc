/*
 * Handles the call911 action type: it builds an ACDialAction on the host with a fixed number and
 * passes on whatever that action's execute returns.
 */
package com.velvetro.ccframework.action

import com.velvetro.acframework.data.action.ACDialAction
import com.velvetro.ccframework.CCHostActivity

/**
 * Opens the dialer with the emergency number 911.
 */
public class CCCall911Action(private val ccHost: CCHostActivity) : CCAction(ccHost, ACTION_TYPE_CALL_911) {
    companion object {
        /**
         * Passed to CCAction as this action's type.
         */
        const val ACTION_TYPE_CALL_911 = "call911"
        const val EMERGENCY_NUMBER = "911"
    }

    override fun execute(): Boolean {
        val dialAction = ACDialAction(ccHost)
        dialAction.phone = EMERGENCY_NUMBER
        return dialAction.execute()
    }
}
