/*
 * Displays specialties in a lookup dialog and puts the user's selection into the
 * CFSpecialtyViewModel held by the host activity. Wiring depends on onAttach having stored a
 * CCHostActivity; without one the inflated layout comes back untouched. Selecting a row records
 * its index and item, while cancel records index 0 and an empty CFSpecialty, and both close the
 * dialog.
 */
package com.velvetro.cfframework.view.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.cfframework.adapter.CFSpecialtyAdapter
import com.velvetro.cfframework.model.CFSpecialty
import com.velvetro.cfframework.viewModel.CFSpecialtyViewModel

class SpecialtyDialog : DialogFragment() {

    /**
     * Filled by onAttach only when the context is a CCHostActivity; null otherwise, which skips
     * all setup in onCreateView.
     */
    var ccHost: CCHostActivity? = null
    lateinit var adapter: CFSpecialtyAdapter
    var progressBar: ProgressBar? = null

    companion object {
        private const val TAG = "SpecialtyDialog"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val v = inflater.inflate(R.layout.cf_dialog_lookup, container, false)

        if (ccHost != null) {
            val title = v.findViewById<TextView>(R.id.title)
            title.text = ccHost!!.getString(R.string.specialty)
            progressBar = v.findViewById(R.id.progress_bar)
            val listView = v.findViewById<RecyclerView>(R.id.list_view)
            // The ViewModel belongs to the activity, so whoever opened this dialog can read the
            // selection after it closes.
            val vm = ViewModelProvider(ccHost!!)[CFSpecialtyViewModel::class.java]

            // adapter is assigned by this statement before any tap can invoke the lambda that
            // reads it. A null list yields an empty CFSpecialty as the selection.
            adapter = CFSpecialtyAdapter(inflater) {
                val i = adapter.getItemPosition(it)
                vm.selectedIdx.value = i
                vm.selected.value = vm.list.value?.get(i) ?: CFSpecialty()
                dismiss()
            }

            listView.adapter = adapter
            listView.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))

            // Delivery stops with the view lifecycle; the spinner disappears on the first list
            // received, which arrives immediately if the ViewModel already holds one.
            vm.list.observe(viewLifecycleOwner) { list ->
                adapter.updateList(list)
                progressBar?.visibility = View.GONE
            }

            val cancelBtn = v.findViewById<TextView>(R.id.btn_cancel)
            // Writes index 0 and a blank CFSpecialty so readers see no real choice, then closes.
            cancelBtn.setOnClickListener {
                vm.selectedIdx.value = 0
                vm.selected.value = CFSpecialty()
                dismiss()
            }
        }
        return v
    }

    /**
     * Precedes onCreateView in the fragment lifecycle, so ccHost is set in time.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is CCHostActivity)
            ccHost = context
    }
}
