package com.velvetro.ccframework.adapter.sc

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velvetro.acframework.ACHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.CCRowData
import com.velvetro.ccframework.adapter.CCSectionBaseAdapter

/**
Adapter listing rows alphabetically under first-letter section headers.
 */
class CCAlphaAdapter (host: ACHostActivity, private val onItemClicked: (row: CCRowData) -> Unit): CCSectionBaseAdapter(host, onItemClicked) {

    companion object {
        const val TAG = "CCAlphaAdapter"
    }

    /**
     * Creates correct view holder depending upon the view type.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_SECTION -> {
                val view: View = inflater.inflate(R.layout.ac_row_header_fat, parent, false)
                // Clicks report the adapter position, which indexes rows directly, so header rows
                // reach onItemClicked as well.
                SectionBaseViewHolder(view, onItemClicked = {row: Int -> onItemClicked(rows[row])} )
            }
            else -> {
                val view: View = inflater.inflate(R.layout.row_common, parent, false)
                RowCommonViewHolder(view, onItemClicked = {row: Int -> onItemClicked(rows[row])} )
            }
        }
    }
    /**
     * Binds the row data to the view holder of its view type.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val data = rows[position]
        when (viewHolder.itemViewType) {
            TYPE_SECTION -> {
                val holder = viewHolder as SectionBaseViewHolder
                holder.title.text = data.text
            }
            TYPE_ROW -> {
                val holder = viewHolder as RowCommonViewHolder
                holder.text.text = data.text
            }
        }
    }

    /**
     * Replaces the rows with the given list, adding a section row whenever the first letter changes.
     * @param list
     */
    override fun setRowValues(list: List<CCRowData>) {
        rows.clear()
        // Starts at null, so the first row with text always gets a header. Headers mark only
        // changes, so the list must already be sorted. For example, Apple, Avocado, Banana gives
        // A, Apple, Avocado, B, Banana.
        var section: Char? = null
        for (rowData in list) {
            val first = rowData.text?.firstOrNull()
            // Char comparison is case sensitive, so "apple" followed by "Avocado" yields two
            // headers, a and A.
            if (first != section) {
                // A row with null or empty text after a lettered row gets a header reading "null".
                rows.add(CCRowData(first.toString(), 0, true))
                section = first
            }
            rows.add(rowData)
        }
        // A full refresh, since headers shift every later position.
        notifyDataSetChanged()
    }

    /**
     * Returns the position of the first section not before the given letter,
     * the row count if there is none, or -1 for a null letter.
     */
    fun positionOf(letter: String?):Int {
        Log.e("ADAPTER", letter.toString())

        if (letter != null) {
            if (rows.size > 0) {
                for (index in 0 until rows.size) {
                    val data = rows[index]
                    if (data.isSection()) {
                        // Picks the first header at or after the letter, ignoring case. With
                        // headers A, B and D, "C" returns the index of D.
                        if (letter.compareTo(data.text ?: "", ignoreCase = true) <= 0) {
                            return index
                        }
                    }
                }
            }
            // Past the end when no header qualifies, for example "Z" with headers A to M.
            return rows.size
        } else {
            return -1
        }
    }

    /**
     * Section header view holder class.
     */
    class SectionBaseViewHolder(itemView: View, onItemClicked: (row: Int) -> Unit) : RecyclerView.ViewHolder(itemView) {
        val title = itemView.findViewById<TextView>(R.id.title)
        init {
            itemView.setOnClickListener {
                // The position is read at click time, so it follows later inserts and moves; a row
                // that is being removed or rebound has none and does nothing.
                val pos = adapterPosition
                if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
                onItemClicked(pos) }
        }
    }
    /**
     * Common row view holder class.
     */
    class RowCommonViewHolder(itemView: View, onItemClicked: (row: Int) -> Unit) : RecyclerView.ViewHolder(itemView) {
        val text = itemView.findViewById<TextView>(R.id.text)
        val rightText = itemView.findViewById<TextView>(R.id.right_text)
        val disclosure = itemView.findViewById<TextView>(R.id.disclosure)
        init {
            itemView.setOnClickListener {
                val pos = adapterPosition
                if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
                onItemClicked(pos) }
        }
    }
}
