/*
 * Lets the user pick where distance is measured from: open ZipDialog, use the device location, or
 * cancel, with results written into the CFContactViewModel shared through the host activity.
 * Nothing is wired unless onAttach found a CCHostActivity, and every button dismisses this dialog.
 */
package com.velvetro.cfframework.view.dialog

import android.content.Context
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.cfframework.viewModel.CFContactViewModel

class DistanceDialog: DialogFragment() {

    var ccHost: CCHostActivity? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.cf_dialog_distance, container, false)

        ccHost?.let { host ->
            val vm = ViewModelProvider(host)[CFContactViewModel::class.java]

            // ZIP entry continues in a separate ZipDialog shown on the host's fragment manager, so
            // this dialog closes right after starting it.
            val zipButton = v?.findViewById<TextView>(R.id.btn_enter_zip)
            zipButton?.setOnClickListener {
                ZipDialog().show(host.supportFragmentManager, "ZipDialog")
                dismiss()
            }

            val locationButton = v?.findViewById<TextView>(R.id.btn_use_location)
            locationButton?.setOnClickListener {
                // dismiss runs without waiting for the callback, which writes to the
                // activity-scoped ViewModel rather than to this dialog. A null location stores
                // empty strings for both lat and lon, and zip is left as it was.
                host.tryGetLocation(object: CCHostActivity.OnLocationDataRetrieved {
                    override fun dataRetrieved(locationResult: Location?) {
                        vm.lat.value = locationResult?.latitude?.toString() ?: ""
                        vm.lon.value = locationResult?.longitude?.toString() ?: ""
                    }
                })
                dismiss()
            }

            val cancelButton = v?.findViewById<TextView>(R.id.btn_cancel)
            // Clears lat, lon and zip together, leaving no distance origin set.
            cancelButton?.setOnClickListener {
                vm.lat.value = ""
                vm.lon.value = ""
                vm.zip.value = ""
                dismiss()
            }
        }

        return v
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is CCHostActivity) ccHost = context
    }
}
