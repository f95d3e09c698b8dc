/*
 * Builds one tab view per cell of an ACNav inside the given container and keeps an ACTab record
 * pairing each cell with its view and index. Tapping a tab finds its index with getPositionOf,
 * asks the host to highlight that position, then runs the cell's action. highlight clears the old
 * tab before marking the new one, and currPos tracks which tab is selected. updateTabTitle and
 * setBadge address tabs by the same index and print a stack trace instead of throwing when it is
 * out of range.
 */
package com.velvetro.acframework.nav

import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.R
import com.velvetro.acframework.data.ACActionElement
import com.velvetro.acframework.data.ACNav

class ACTabBar(val host: ACHostActivity) {
	companion object {
		private val TAG = "ACTabBar"
	}

	private val tabs: ArrayList<ACTab> = ArrayList<ACTab>(5)
	private var nav: ACNav? = null
	var currPos = 0
	private set


	fun setNav(acnav: ACNav, tabBarView: ViewGroup, inflater: LayoutInflater) {
		this.nav = acnav
		this.nav ?: return
		var idx = 0
		var iter = this.nav?.cells?.iterator()
		if (iter != null) {
			iter.forEach { ae ->
				var v = inflater.inflate(R.layout.ac_tab, tabBarView, false)

				//check icon
				var icon = ae.layout?.icon
				// The icon view is filled only when the layout has an icon; otherwise it keeps its
				// state from the inflated layout.
				if (icon != null && icon.hasIcon()) {
					val tabIconView = v.findViewById<View>(R.id.tab_icon) as TextView
					tabIconView.setText( (inflater.context as ACHostActivity).getIcon(icon.iconset, icon.name) )
					tabIconView.typeface = icon.getTypeface(inflater.context)
					tabIconView.visibility = View.VISIBLE
					tabIconView.isSelected = false
					if(icon.hasCustomColor()) {
						tabIconView.setTextColor(Color.parseColor(icon.HTMLColor))
					}
				}

				//check title
				val tabTitleView = v.findViewById<View>(R.id.tab_label) as TextView
				tabTitleView.text = ae.layout?.title
				tabTitleView.isSelected = false

				// The element is stored as the view's tag so the click listener can recover which
				// cell was tapped.
				v.tag = ae
				v.setOnClickListener { tabView ->
					val ae = tabView.tag
					if(ae is ACActionElement) {
						val pos = getPositionOf(ae)
						// A tab missing from the list (pos -1) still runs its action but leaves
						// the highlight unchanged.
						if(pos >= 0)
							host.highlightNavigationPos(pos)
						ae.getAction(host).execute()
					}
				}
				tabBarView.addView(v)

				val tab = ACTab(ae, v, idx)
				tabs.add(tab)
				idx++
			}
		}
	}

	/**
	 * Linear search using ==, so ACActionElement's equals decides a match; the first match wins,
	 * and an empty list or no match gives -1.
	 */
	fun getPositionOf(ae: ACActionElement): Int {
		val len = tabs.size - 1
		if(len >= 0) {
			var idx = 0
			do {
				val currIdx = idx++
				if (ae == tabs.get(currIdx).element) {
					return currIdx
				}
			} while (idx <= len)
		}
		return -1
	}

	/**
	 * With currPos 0, highlight(2) deselects tab 0, selects tab 2 and stores 2 as currPos.
	 */
	fun highlight(pos: Int) {
		setSelected(currPos, false)
		setSelected(pos, true)
		currPos = pos
	}

	private fun setSelected(pos: Int, sel: Boolean) {
		Log.e(TAG, "$pos $sel")
		val t = tabs.get(pos)
		val tabContainer = t.view
		// The icon and the label share the selected state, so both can change their look for the
		// chosen tab.
		val tabIconView = tabContainer?.findViewById<View>(R.id.tab_icon) as TextView
		tabIconView.isSelected = sel
		val tabTitleView = tabContainer!!.findViewById<View>(R.id.tab_label) as TextView
		tabTitleView.isSelected = sel
	}

	fun updateTabTitle(pos: Int, newTitle: String) {
		var t:ACTab = try {
			tabs.get(pos)
		}
		catch(ex: Exception) {
			ex.printStackTrace()
			return
		}

		var tabContainer:View? = try {
			t.view
		}
		catch(ex: Exception) {
			ex.printStackTrace()
			return
		}

		val tabTitleView = tabContainer?.findViewById<View>(R.id.tab_label) as TextView
		tabTitleView.text = newTitle
	}

	fun setBadge(pos: Int, badge: String) {
		try {
			// An index with no tab is caught here and only printed, so callers can set badges
			// without checking the tab count first.
			tabs.get(pos).setBadge(badge)
		}
		catch(ex: Exception) {
			ex.printStackTrace()
		}
	}
}
