package com.velvetro.ccframework.action

import com.velvetro.acframework.data.action.ACDialAction
import com.velvetro.ccframework.CCHostActivity

/**
 * Opens the dialer with the national Poison Help line (1-800-222-1222), which connects to the
 * local poison control center.
 */
public class CCCallPoisonControlAction(private val ccHost: CCHostActivity) : CCAction(ccHost, ACTION_TYPE_CALL_POISON_CONTROL) {
    companion object {
        const val ACTION_TYPE_CALL_POISON_CONTROL = "callPoisonControl"
        const val POISON_CONTROL_NUMBER = "18002221222"
    }

    override fun execute(): Boolean {
        val dialAction = ACDialAction(ccHost)
        dialAction.phone = POISON_CONTROL_NUMBER
        return dialAction.execute()
    }
}
