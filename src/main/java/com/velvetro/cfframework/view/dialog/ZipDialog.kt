/*
 * Lets the user enter a ZIP code in a dialog and, if it is exactly five characters long, stores it
 * in the contact view model shared with the host activity. onAttach records the host. onCreateView
 * wires the Done and Cancel buttons only when that host exists, because the view model is scoped
 * to it.
 */
package com.velvetro.cfframework.view.dialog

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.cfframework.viewModel.CFContactViewModel

class ZipDialog : DialogFragment() {

    var ccHost: CCHostActivity? = null
    var zipEdit: EditText? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.cf_dialog_zip, container, false)
        ccHost?.let { ccHost ->
            zipEdit = view.findViewById(R.id.zip_edit)
            ViewModelProvider(ccHost).get(CFContactViewModel::class.java).let { addrVM ->
                view?.findViewById<TextView>(R.id.btn_done)?.setOnClickListener {
                    var zip = zipEdit?.text.toString()
                    // Only the length is checked: "1234" raises the alert and keeps the dialog
                    // open, while any five characters, letters included, are accepted.
                    if( zip.length != 5) {
                        AlertDialog.Builder(ccHost)
                            .setNeutralButton(R.string.alert_btn_ok) { _, _ -> }
                            .setTitle(R.string.invalid_zip)
                            .setMessage(R.string.invalid_zip_message)
                            .show()
                    } else {
                        addrVM.zip.value = zip
                        dismiss()
                    }
                }
                view?.findViewById<TextView>(R.id.btn_cancel)?.setOnClickListener {
                    dismiss()
                }
            }
        }
        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Set only when the host is a CCHostActivity; otherwise ccHost stays null and neither
        // button gets a listener.
        if( context is CCHostActivity) {
            ccHost = context
        }
    }
}
