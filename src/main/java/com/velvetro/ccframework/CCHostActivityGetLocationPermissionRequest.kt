/*
 * Holds a pending location request. proceed asks the system for both location permissions, cancel
 * shows the denial message, and grant fetches the location for the stored responder.
 */
package com.velvetro.ccframework

import androidx.core.app.ActivityCompat

import java.lang.ref.WeakReference

import permissions.dispatcher.GrantableRequest

internal class CCHostActivityGetLocationPermissionRequest(
    target: CCHostActivity,
    private val responder: CCHostActivity.OnLocationDataRetrieved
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
            PERMISSION_GETLOCATION,
            REQUEST_GETLOCATION
        )
    }

    override fun cancel() {
        val target = weakTarget.get() ?: return
        target.showDeniedLocation()
    }

    override fun grant() {
        val target = weakTarget.get() ?: return
        target.getLocation(responder)
    }
}
