/*
 * Holds a pending request to read contacts. proceed asks the system for the permission, cancel
 * shows the denial message, and grant fetches contacts for the stored responder.
 */
package com.velvetro.ccframework

import androidx.core.app.ActivityCompat

import java.lang.ref.WeakReference

import permissions.dispatcher.GrantableRequest

internal class CCHostActivityGetContactsPermissionRequest(
    target: CCHostActivity,
    private val responder: CCHostActivity.OnContactDataRetrieved
) :
    GrantableRequest {

    /**
     * The weak reference lets the activity be collected, and each method returns silently once it
     * is gone.
     */
    private val weakTarget: WeakReference<CCHostActivity> = WeakReference(target)

    override fun proceed() {
        val target = weakTarget.get() ?: return
        ActivityCompat.requestPermissions(
            target,
            PERMISSION_GETCONTACTS,
            REQUEST_GETCONTACTS
        )
    }

    override fun cancel() {
        val target = weakTarget.get() ?: return
        target.showDeniedForGetContacts()
    }

    override fun grant() {
        val target = weakTarget.get() ?: return
        target.getContacts(responder)
    }
}
