package com.velvetro.ccframework.action

import com.velvetro.ccframework.CCHostActivity

/**
 * The action of an element that does nothing when tapped, such as a plain information row. A
 * missing action type also resolves to this action.
 */
public class CCNothingAction(ccHost: CCHostActivity) : CCAction(ccHost, ACTION_TYPE_NOTHING) {
    companion object {
        const val ACTION_TYPE_NOTHING = "nothing"
    }

    /**
     * Nothing is to be done, so the action always counts as completed.
     */
    override fun execute(): Boolean {
        return true
    }
}
