/*
 * Inflates the scrim layout and closes the drawer through the host when the scrim is tapped. The
 * host is handed in through setACHostActivity rather than found on attach, so a tap before that
 * call does nothing.
 */
package com.velvetro.acframework.nav

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.R

class ACSkrimFragment : Fragment() {

	fun setACHostActivity(host: ACHostActivity) {
		this.host = host
	}

	private var host: ACHostActivity?=null

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		super.onCreateView(inflater, container, savedInstanceState)

		val inflatedView = inflater.inflate(R.layout.ac_frag_skrim, container, false)
		inflatedView?.let {  v ->
			v.setOnClickListener {
				host?.hideDrawer()
			}
		}
		return inflatedView
	}
}
