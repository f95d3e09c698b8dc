/*
 * Gates three activity actions behind runtime permissions: reading contacts, reading location, and
 * writing a facility to contacts. Each check function runs its action at once if every listed
 * permission is held. Otherwise it stores a request object in a file-level pending slot and either
 * shows a rationale or asks the system directly. The activity must forward its results to
 * onRequestPermissionsResult, which matches the request code, runs the stored request's grant or a
 * denial handler, and then clears that slot.
 */
@file:JvmName("CCHostActivityPermissionsDispatcher")

package com.velvetro.ccframework

import android.Manifest

import androidx.core.app.ActivityCompat

import com.velvetro.cfframework.model.CFFacility

import permissions.dispatcher.GrantableRequest
import permissions.dispatcher.PermissionUtils

/**
 * Codes 1, 2 and 3 must stay distinct, because onRequestPermissionsResult picks its branch by this
 * value alone.
 */
internal const val REQUEST_GETCONTACTS = 2

internal val PERMISSION_GETCONTACTS = arrayOf(Manifest.permission.READ_CONTACTS)

/**
 * Only one pending request is kept per action, so a second check made before the result arrives
 * replaces the first.
 */
private var PENDING_GETCONTACTS: GrantableRequest? = null

internal const val REQUEST_GETLOCATION = 3

/**
 * Both location permissions go in one request, and hasSelfPermissions and verifyPermissions accept
 * it only when every entry is granted.
 */
internal val PERMISSION_GETLOCATION = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

private var PENDING_GETLOCATION: GrantableRequest? = null

internal const val REQUEST_ADDFACILITYTOCONTACTS = 1

internal val PERMISSION_ADDFACILITYTOCONTACTS = arrayOf(Manifest.permission.WRITE_CONTACTS)

private var PENDING_ADDFACILITYTOCONTACTS: GrantableRequest? = null

/**
 * Performs necessary permission checks and calls [CCHostActivity.getContacts].
 */
internal fun CCHostActivity.getContactsWithPermissionCheck(responder : CCHostActivity.OnContactDataRetrieved) {
    val permissionCheck = PermissionUtils.hasSelfPermissions(this, *PERMISSION_GETCONTACTS)
    if (permissionCheck) {
        getContacts(responder)
    } else {
        // The request is stored before branching so that a rationale UI can later call proceed or
        // cancel on it, and the result handler can call grant.
        PENDING_GETCONTACTS = CCHostActivityGetContactsPermissionRequest(this, responder)
        // This is true when the user denied before without choosing never ask again, and the
        // rationale then decides through proceed or cancel.
        if (PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_GETCONTACTS)) {
            PENDING_GETCONTACTS?.let {
                showRationaleForGetcontacts(it)
            }
        } else {
            // With no rationale due, the system dialog is shown right away, and the answer returns
            // with REQUEST_GETCONTACTS.
            ActivityCompat.requestPermissions(this, PERMISSION_GETCONTACTS, REQUEST_GETCONTACTS)
        }
    }
}

/**
 * Performs necessary permission checks and calls [CCHostActivity.getLocation].
 */
internal fun CCHostActivity.getLocationWithPermissionCheck(responder : CCHostActivity.OnLocationDataRetrieved) {
    val permissionCheck = PermissionUtils.hasSelfPermissions(this, *PERMISSION_GETLOCATION)
    if (permissionCheck) {
        getLocation(responder)
    } else {
        PENDING_GETLOCATION = CCHostActivityGetLocationPermissionRequest(this, responder)
        if (PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_GETLOCATION)) {
            PENDING_GETLOCATION?.let {
                showRationaleLocation(it)
            }
        } else {
            ActivityCompat.requestPermissions(this, PERMISSION_GETLOCATION, REQUEST_GETLOCATION)
        }
    }
}

/**
 * Performs necessary permission checks and calls [CCHostActivity.addFacilityToContacts].
 */
internal fun CCHostActivity.addFacilityToContactsWithPermissionCheck(mFacility : CFFacility) {
    val permissionCheck = PermissionUtils.hasSelfPermissions(this, *PERMISSION_ADDFACILITYTOCONTACTS)
    if (permissionCheck) {
        addFacilityToContacts(mFacility)
    } else {
        PENDING_ADDFACILITYTOCONTACTS = CCHostActivityAddFacilityToContactsPermissionRequest(this, mFacility)
        if (PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_ADDFACILITYTOCONTACTS)) {
            PENDING_ADDFACILITYTOCONTACTS?.let {
                showRationaleFacilityContacts(it)
            }
        } else {
            ActivityCompat.requestPermissions(this, PERMISSION_ADDFACILITYTOCONTACTS, REQUEST_ADDFACILITYTOCONTACTS)
        }
    }
}

/**
 * Handles the grant results for the given request code: proceeds to the matching pending action
 * when granted, otherwise calls the matching denied or never-ask-again handler.
 */
internal fun CCHostActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    // Request codes other than the three defined here fall through and are ignored.
    when (requestCode) {
        REQUEST_GETCONTACTS -> {
            // When granted, the stored request reads its weak activity and runs the action. If the
            // slot is null, nothing runs.
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                PENDING_GETCONTACTS?.grant()
            } else if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_GETCONTACTS)) {
                showNeverAskAgainForGetContacts()
            } else {
                showDeniedForGetContacts()
            }
            // The slot is cleared on every outcome, so a later result cannot reuse a stale
            // request.
            PENDING_GETCONTACTS = null
        }
        REQUEST_GETLOCATION -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                // If the activity behind the weak reference is gone, grant returns without
                // fetching the location.
                PENDING_GETLOCATION?.grant()
            } else if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_GETLOCATION)) {
                showNeverAskLocation()
            } else {
                showDeniedLocation()
            }
            // The slot is cleared after granted, never-ask and denied outcomes alike.
            PENDING_GETLOCATION = null
        }
        REQUEST_ADDFACILITYTOCONTACTS -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                PENDING_ADDFACILITYTOCONTACTS?.grant()
            } else if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_ADDFACILITYTOCONTACTS)) {
                // If the user denied the write and disabled further prompts, the never-ask handler
                // runs instead of the ordinary denial message.
                showNeverAskFacilityContacts()
            } else {
                showDeniedFacilityContacts()
            }
            // The slot is cleared so that the stored facility is not kept after the result is
            // handled.
            PENDING_ADDFACILITYTOCONTACTS = null
        }
    }
}
