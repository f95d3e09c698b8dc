/*
 * Feeds a list-style widget, showing each string in details as HTML-rendered text in one shared
 * row layout. getItem returns the raw string, and the position doubles as the item id. A passed-in
 * view is reused and only re-bound.
 */
package com.velvetro.ccframework.adapter.sc

import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.velvetro.ccframework.R

class CCIsThisAdapter @JvmOverloads constructor(internal var inflater: LayoutInflater, val details: List<String>) : BaseAdapter() {

    override fun getCount(): Int {
        return details.size
    }

    override fun getItem(position: Int): Any {
        return details[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, conv: View?, parent: ViewGroup): View {
        var v = conv
        // A new row is inflated only when there is no recycled view. The null root means no layout
        // params are taken from the parent.
        if(v == null) {
            v = inflater.inflate(R.layout.ac_row_isthis, null)
        }
        val title = v!!.findViewById<TextView>(R.id.text)
        // From API 24 (N) the two-argument fromHtml with FROM_HTML_MODE_LEGACY is used. Older
        // releases only have the one-argument form.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            title.text = Html.fromHtml(details[position],
                    Html.FROM_HTML_MODE_LEGACY)
        } else {
            title.text = Html.fromHtml(details[position])
        }
        return v
    }
}
