/*
 * Lets the user pick an API version from the rows supplied by the host's content provider.
 * Clicking a row that is not already selected stores that version's status in the host's
 * "HostActivity" preferences under "CCAPIVer", then recreates the host activity. Clicking the
 * current selection does nothing.
 */
package com.velvetro.ccframework.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.cc.CCVersionPickerAdapter
import com.velvetro.ccframework.ccapi.model.data.VersionRow

class CCFragSelectVersion : CCBaseFragment() {
	private var adapter : CCVersionPickerAdapter? = null

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		super.onCreateView(inflater, container, savedInstanceState)
		val view = inflater.inflate(R.layout.ac_frag_select_version, container, false)
		val rv = view.findViewById<RecyclerView>(R.id.list)
		val ccHost = this.ccHost
		if (ccHost != null)
		{
			title = ccHost.getString(R.string.title_versions)

			adapter = CCVersionPickerAdapter(ccHost)
			{
				val row = it.getObject() as VersionRow?
				if ((row != null) && !row.isSelected)
				{
					// The value is written before recreate() so it is already in the preferences
					// when the activity is rebuilt; apply() updates the in-memory preferences at
					// once.
					saveSelection(row.version.status)
					ccHost?.recreate()

				}
			}
			// With no content provider or no rows, the adapter is still attached but left without
			// row values.
			ccHost.apiContentProvider?.getApiVersionRows()?.let {
				adapter?.setRowValues(it)
			}
			rv.adapter = adapter
			rv.layoutManager = LinearLayoutManager(context)


		}
		return view
	}

	private fun saveSelection(selection : String?)
	{
		ccHost?.let {
			val prefs = it.getSharedPreferences("HostActivity", Context.MODE_PRIVATE)
			if (prefs != null) {
				val editor = prefs.edit()
				if (editor != null) {
					editor.putString("CCAPIVer", selection)
					editor.apply()
				}
			}
		}

	}
}
