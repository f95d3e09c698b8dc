/*
 * Reports whether the host activity holds both coarse and fine location permission, returning
 * false when either one is not granted.
 */
package com.velvetro.acframework.util

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.velvetro.acframework.ACHostActivity

fun ACHostActivity.hasLocationAccess(): Boolean {
    return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
}
