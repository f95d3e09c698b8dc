package com.velvetro.acframework.nav

import com.velvetro.acframework.fragment.ACBaseFragment

/**
 * How ACHostActivity.showFragment shows a fragment: its nav mode, and the animators (enter, exit, and
 * the pair for popping it) used when all four are given.
 */
class ACTransactionConfig(
    val navMode: ACBaseFragment.NavMode,
    val animationEnter: Int? = null,
    val animationExit: Int? = null,
    val animationEnterDismiss: Int? = null,
    val animationExitDismiss: Int? = null
) {
    fun hasCustomAnimation(): Boolean =
        animationEnter != null && animationExit != null && animationEnterDismiss != null && animationExitDismiss != null
}
