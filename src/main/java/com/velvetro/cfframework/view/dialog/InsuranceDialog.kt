/*
 * Presents the insurance lookup list in a dialog and records the choice in the
 * CFInsuranceViewModel obtained from the host activity. onAttach must supply a CCHostActivity for
 * any view wiring to happen. A row tap saves the tapped position and matching item; cancel saves
 * position 0 and a blank CFInsurance; either path closes the dialog.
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
import com.velvetro.cfframework.adapter.CFInsuranceAdapter
import com.velvetro.cfframework.model.CFInsurance
import com.velvetro.cfframework.viewModel.CFInsuranceViewModel

class InsuranceDialog : DialogFragment() {

    /**
     * Assigned in onAttach and null for any host that is not a CCHostActivity, in which case the
     * layout is returned with no listeners.
     */
    var ccHost: CCHostActivity? = null
    lateinit var adapter: CFInsuranceAdapter
    var progressBar: ProgressBar? = null

    companion object {
        private const val TAG = "InsuranceDialog"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val v = inflater.inflate(R.layout.cf_dialog_lookup, container, false)

        if (ccHost != null) {
            val title = v.findViewById<TextView>(R.id.title)
            title.text = ccHost!!.getString(R.string.insurance)
            progressBar = v.findViewById(R.id.progress_bar)
            val listView = v.findViewById<RecyclerView>(R.id.list_view)
            // Taken from the activity's ViewModel store, so the list and selection are shared with
            // the screen that opened this dialog and survive its dismissal.
            val vm = ViewModelProvider(ccHost!!)[CFInsuranceViewModel::class.java]

            // The click lambda uses adapter, already assigned by the time a row can be tapped.
            // When the list has not loaded, selected becomes an empty CFInsurance.
            adapter = CFInsuranceAdapter(inflater) {
                val i = adapter.getItemPosition(it)
                vm.selectedIdx.value = i
                vm.selected.value = vm.list.value?.get(i) ?: CFInsurance()
                dismiss()
            }

            listView.adapter = adapter
            listView.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))

            // Observing with viewLifecycleOwner ends delivery when the view goes away; the
            // progress bar is hidden as soon as any list arrives, including an already-held one.
            vm.list.observe(viewLifecycleOwner) { list ->
                adapter.updateList(list)
                progressBar?.visibility = View.GONE
            }

            val cancelBtn = v.findViewById<TextView>(R.id.btn_cancel)
            // Cancel resets the selection to index 0 and a blank CFInsurance before closing.
            cancelBtn.setOnClickListener {
                vm.selectedIdx.value = 0
                vm.selected.value = CFInsurance()
                dismiss()
            }
        }
        return v
    }

    /**
     * Called before onCreateView, so the host reference is available when building the view.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is CCHostActivity)
            ccHost = context
    }
}
