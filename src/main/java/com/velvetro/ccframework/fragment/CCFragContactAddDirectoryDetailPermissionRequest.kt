/*
 * Lets the permission-rationale UI continue or abandon a WRITE_CONTACTS request while holding the
 * fragment only weakly. If the fragment has been garbage-collected, both proceed and cancel do
 * nothing.
 */
package com.velvetro.ccframework.fragment

import permissions.dispatcher.PermissionRequest
import java.lang.ref.WeakReference

internal class CCFragContactAddDirectoryDetailPermissionRequest (target:CCFragContact) : PermissionRequest {

    private val weakTarget:WeakReference<CCFragContact> = WeakReference(target)

    override fun proceed() {
        val target = weakTarget.get() ?: return
        target.requestPermissions(PERMISSION_ADDDIRECTORYDETAIL, REQUEST_ADDDIRECTORYDETAIL)
    }

    override fun cancel() {
        val target = weakTarget.get() ?: return
        target.showDeniedForAddDirectoryDetail()
    }

}
