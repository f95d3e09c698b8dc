/*
 * Shows keyword rows in a RecyclerView, each with a right-angle icon, and passes the tapped row's
 * CCRowData to onItemClicked. setRows keeps a separate copy of the given rows and does not redraw
 * anything. searchTopics passes the query, that copy and the displayed rows to ACSearch, then
 * redraws the whole list. So setRows must be called before searchTopics, or the search gets an
 * empty list.
 */
package com.velvetro.ccframework.adapter.sc

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.velvetro.acframework.ACHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.CCRowData
import com.velvetro.ccframework.adapter.CCRowDataBaseAdapter

class CCKeywordAdapter(inflater: LayoutInflater, val acHost: ACHostActivity, private val onItemClicked: (CCRowData) -> Unit) : CCRowDataBaseAdapter(inflater) {
    /**
     * Only setRows changes this list, so every search gets the same full list, whatever the
     * previous search left in rows.
     */
    private var superset: MutableList<CCRowData> = ArrayList()

    fun setRows(titleRows: List<CCRowData>) {
        // Clearing first makes repeated calls replace the rows rather than add to them.
        superset.clear()
        superset.addAll(titleRows)
    }

    fun searchTopics(query: String) {
        val search = ACSearch()
        search.searchTopics(query, superset, rows)
        // Redraws every row because the changes to the results are not tracked.
        notifyDataSetChanged()
    }

    class CCKeyWordViewHolder(itemView: View, onItemClicked: (Int) -> Unit) : RecyclerView.ViewHolder(itemView) {
        val text: TextView = itemView.findViewById(R.id.text)
        val disclosure: TextView = itemView.findViewById(R.id.disclosure)
        init {
            itemView.setOnClickListener {
                val pos = adapterPosition
                // A detached holder, or one whose row is about to be removed, reports NO_POSITION
                // (-1), so the tap is dropped instead of reading rows[-1].
                if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
                onItemClicked(pos)
            }
        }
    }

    fun getItemPosition(item: CCRowData): Int {
        // Compares with equals and returns -1 when the item is not in rows.
        return rows.indexOf(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = inflater.inflate(R.layout.row_common, parent, false)
        return CCKeyWordViewHolder(view) {
            onItemClicked(rows[it])
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder: CCKeyWordViewHolder = holder as CCKeyWordViewHolder
        viewHolder.text.text = rows[position].text
        viewHolder.disclosure.typeface = acHost.typefaceManager?.getTypefaceSafe("fontawesome")
        viewHolder.disclosure.text = acHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-angle-right")
        viewHolder.disclosure.setTextColor(ContextCompat.getColor(inflater.context, R.color.primaryText))
        viewHolder.disclosure.visibility = View.VISIBLE
    }

    companion object {
        private const val TAG = "CCKeywordAdapter"
    }
}
