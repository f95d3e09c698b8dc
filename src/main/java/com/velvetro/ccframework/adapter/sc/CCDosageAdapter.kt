/*
 * Shows each row's text with a right-pointing fontawesome glyph and passes the tapped row to
 * onItemClicked. A click goes from the item view to the holder's position callback, then to the
 * lambda built in onCreateViewHolder, which turns that position back into a row from rows.
 */
package com.velvetro.ccframework.adapter.sc

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.velvetro.acframework.ACHostActivity
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.CCRowData
import com.velvetro.ccframework.adapter.CCRowDataBaseAdapter

/**
 * host provides the typeface manager and icon lookup used for the disclosure glyph on every row.
 */
class CCDosageAdapter(inflater: LayoutInflater,
                      val host: CCHostActivity,
                      val onItemClicked: (CCRowData) -> Unit) : CCRowDataBaseAdapter(inflater) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View
        view = inflater.inflate(R.layout.row_common, parent, false)
        // The row is looked up in rows when the tap happens, not when the holder is created, so a
        // recycled holder reports the row it shows now.
        return CCDosageViewHolder(view) {
            onItemClicked (rows[it])
        }
    }

    class CCDosageViewHolder(itemView: View, onItemClicked: (Int) -> Unit)
        : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener {
                val pos = adapterPosition
                // adapterPosition is NO_POSITION while a row is being removed or before a pending
                // layout, so the tap is dropped rather than indexing rows with -1.
                if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
                onItemClicked(pos)
            }
        }

        val cmdTxt = itemView.findViewById<TextView>(R.id.text)
        val disclosure = itemView.findViewById<TextView>(R.id.disclosure)
    }


    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val holder = viewHolder as CCDosageViewHolder?
        val data = rows[position]
        holder?.cmdTxt?.text = data.text
        // Every row gets the same glyph: the fontawesome typeface is set alongside the getIcon
        // text, and visibility is forced on for recycled views.
        holder?.disclosure?.typeface = host.typefaceManager?.getTypefaceSafe("fontawesome")
        holder?.disclosure?.text = host.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-angle-right")
        holder?.disclosure?.setTextColor(ContextCompat.getColor(inflater.context, R.color.primaryText))
        holder?.disclosure?.visibility = View.VISIBLE
    }
}
