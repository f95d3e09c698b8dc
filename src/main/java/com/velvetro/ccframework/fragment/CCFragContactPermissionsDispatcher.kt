/*
 * Gates addDirectoryDetail behind the WRITE_CONTACTS permission. The check runs the action at once
 * if the permission is granted, shows a rationale with a request object if one is due, and
 * otherwise asks the system directly. onRequestPermissionsResult then routes the answer back by
 * request code.
 */
@file:JvmName("CCFragContactPermissionsDispatcher")

package com.velvetro.ccframework.fragment

import permissions.dispatcher.PermissionUtils

/**
 * This code must match between the request below and the when branch in
 * onRequestPermissionsResult.
 */
internal const val REQUEST_ADDDIRECTORYDETAIL = 0

internal val PERMISSION_ADDDIRECTORYDETAIL = arrayOf("android.permission.WRITE_CONTACTS")



fun CCFragContact.addDirectoryDetailWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this.requireActivity(), *PERMISSION_ADDDIRECTORYDETAIL)) {
        addDirectoryDetail()
    } else if (PermissionUtils.shouldShowRequestPermissionRationale(
                    this, *PERMISSION_ADDDIRECTORYDETAIL)) {
        showRationaleForAddDirectoryDetail(CCFragContactAddDirectoryDetailPermissionRequest(this))
    } else {
        requestPermissions(PERMISSION_ADDDIRECTORYDETAIL, REQUEST_ADDDIRECTORYDETAIL)
    }
}


/**
 * The fragment has to forward its permission results here. Codes other than
 * REQUEST_ADDDIRECTORYDETAIL are ignored.
 */
fun CCFragContact.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_ADDDIRECTORYDETAIL -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                addDirectoryDetail()
            } else {
                // A denial with no rationale due is treated as "never ask again". Otherwise it
                // counts as a plain denial.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_ADDDIRECTORYDETAIL)) {
                    showNeverAskForAddDirectoryDetail()
                } else {
                    showDeniedForAddDirectoryDetail()
                }
            }
        }
    }
}
