/*
 * Shows version rows as a single-choice list: each row shows its display name, and only the
 * selected version shows a green check mark. onCreateViewHolder inflates the shared row layout and
 * gives each holder a callback that maps its adapter position back to the matching entry in rows.
 * onBindViewHolder reads that entry's object as a VersionRow and styles the disclosure view.
 */
package com.velvetro.ccframework.adapter.cc

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.velvetro.acframework.ACHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.CCRowData
import com.velvetro.ccframework.adapter.CCRowDataBaseAdapter
import com.velvetro.ccframework.ccapi.model.data.VersionRow

class CCVersionPickerAdapter(private val acHost: ACHostActivity, private val onItemClicked: (rowData: CCRowData) -> Unit
) : CCRowDataBaseAdapter(acHost.layoutInflater) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = inflater.inflate(R.layout.row_common, parent, false)
        // The row is looked up when the tap happens rather than when the row is bound, so the
        // callback sees the list as it is at tap time.
        return VersionPickerViewHolder(view) { onItemClicked(rows[it]) }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // The nullable cast lets a null object through, which gives an empty name and a hidden
        // disclosure. A non-null object of any other type throws ClassCastException.
        val version = rows[position].getObject() as VersionRow?
        val holder = viewHolder as VersionPickerViewHolder

        holder.cmdTxt.text = version?.displayName

        // The selected version gets a green check mark, all others hide the disclosure
        if (version?.isSelected == true) {
            // The else branch below hides the disclosure again, so a recycled holder does not keep
            // a check mark from an earlier selected row.
            holder.disclosure?.apply {
                typeface = acHost.typefaceManager?.getTypefaceSafe("fontawesome")
                setTextColor(ContextCompat.getColor(inflater.context, R.color.success))
                visibility = View.VISIBLE
                text = acHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-check")
            }
        } else {
            holder.disclosure.visibility = View.GONE
        }
    }

    class VersionPickerViewHolder(itemView: View, onItemClicked: (pos: Int) -> Unit) :
        RecyclerView.ViewHolder(itemView) {
        val cmdTxt = itemView.findViewById<TextView>(R.id.text)
        val disclosure = itemView.findViewById<TextView>(R.id.disclosure)

        init {
            itemView.setOnClickListener {
                val pos = adapterPosition
                // After removals or during layout changes the position can be NO_POSITION (-1),
                // and indexing rows with it would throw.
                if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
                onItemClicked(pos)
            }
        }
    }
}
