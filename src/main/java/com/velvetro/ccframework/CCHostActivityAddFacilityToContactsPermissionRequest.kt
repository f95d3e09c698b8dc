/*
 * Holds a pending request to write contacts so the host activity can resume later. proceed asks
 * the system for the permission, cancel shows the denial message, and grant adds the stored
 * facility to contacts.
 */
package com.velvetro.ccframework

import androidx.core.app.ActivityCompat

import com.velvetro.cfframework.model.CFFacility

import java.lang.ref.WeakReference

import permissions.dispatcher.GrantableRequest

internal class CCHostActivityAddFacilityToContactsPermissionRequest(
    target: CCHostActivity,
    private val mFacility: CFFacility
) :
    GrantableRequest {

    /**
     * The weak reference lets the activity be collected, and each method does nothing once it is
     * gone.
     */
    private val weakTarget: WeakReference<CCHostActivity> = WeakReference(target)

    override fun proceed() {
        val target = weakTarget.get() ?: return
        ActivityCompat.requestPermissions(
            target,
            PERMISSION_ADDFACILITYTOCONTACTS,
            REQUEST_ADDFACILITYTOCONTACTS
        )
    }

    override fun cancel() {
        val target = weakTarget.get() ?: return
        target.showDeniedFacilityContacts()
    }

    override fun grant() {
        val target = weakTarget.get() ?: return
        target.addFacilityToContacts(mFacility)
    }
}
