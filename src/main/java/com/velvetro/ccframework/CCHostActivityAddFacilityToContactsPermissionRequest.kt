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
     * Weak so a stored pending request never keeps the activity alive; every callback does nothing
     * once the activity is gone.
     */
    private val weakTarget: WeakReference<CCHostActivity> = WeakReference(target)

    override fun proceed() {
        val target = weakTarget.get() ?: return
        // Code 1 must equal REQUEST_ADDFACILITYTOCONTACTS, or the result never reaches its
        // handler.
        ActivityCompat.requestPermissions(
            target,
            PERMISSION_ADDFACILITYTOCONTACTS,
            1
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
