package com.velvetro.acframework.nav

import android.view.View
import android.widget.TextView
import com.velvetro.acframework.R
import com.velvetro.acframework.data.ACActionElement

/** One tab of the tab bar: the nav element it runs, its view and its position. */
class ACTab(val element: ACActionElement, val view: View?, val idx: Int) {

    /** Shows the badge text on the tab, or hides the badge when it is empty. */
    fun setBadge(badge: String) {
        view?.findViewById<TextView>(R.id.tab_badge)?.apply {
            text = badge
            visibility = if (badge.isEmpty()) View.GONE else View.VISIBLE
        }
    }
}
