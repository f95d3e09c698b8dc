/*
 * Feeds a list view with one row per action element, showing the title from each element's layout.
 * Assigning a new list refreshes the view at once, and a null list shows no rows.
 */
package com.velvetro.acframework.data

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.velvetro.acframework.R

/**
 * Simple adapter that takes a list of ACActionElement items, and builds listview of title's defined in each elements layout
 */
open class ACActionElementAdapter(var inflater: LayoutInflater) : BaseAdapter() {

    var selected = -1
    var list: List<ACActionElement>? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getCount() = list?.size ?: 0

    override fun getItem(position: Int): Any? = list?.get(position)
    /**
     * A missing layout or title hashes to 0, and equal titles give equal ids.
     */
    override fun getItemId(position: Int) =  list?.get(position)?.layout?.title.hashCode().toLong()

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        // Reuses the recycled row when one is given, so only the title text has to be set.
        val v = view ?: inflater.inflate(R.layout.ac_row_action_element, null)
        val title = v.findViewById<View>(R.id.title) as TextView

        getACActionElement(position)?.apply {
            title.text = layout?.title
        }

        return v
    }

    fun getACActionElement(position: Int) = list?.get(position)
}
