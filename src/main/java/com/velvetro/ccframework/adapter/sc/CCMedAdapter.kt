/*
 * Lists medications, showing the name of each row's SCEMedication next to a right-angle icon, and
 * passes the tapped row's CCRowData to onItemClicked. Taps arrive as adapter positions and are
 * turned into rows when the tap happens. Each row's object must be an SCEMedication, or binding
 * throws.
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
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEMedication

class CCMedAdapter(inflater: LayoutInflater, val acHost: ACHostActivity, private val onItemClicked: (CCRowData) -> Unit) : CCRowDataBaseAdapter(inflater) {

    class CCMedViewHolder(itemView: View, onItemClicked: (Int) -> Unit) : RecyclerView.ViewHolder(itemView) {
        /**
         * Nullable, so a layout without R.id.text only skips the name. disclosure is declared
         * non-null and fails when the holder is built if that view is missing.
         */
        val name: TextView? = itemView.findViewById(R.id.text)
        val disclosure: TextView = itemView.findViewById(R.id.disclosure)
        init {
            itemView.setOnClickListener {
                val pos = adapterPosition
                if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
                onItemClicked(pos)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = inflater.inflate(R.layout.row_common, parent, false)
        return CCMedViewHolder(view) {
            // Looks the row up when the tap happens, so it uses the rows as they are at that
            // moment, not as they were when the holder was created.
            onItemClicked(rows[it])
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder: CCMedViewHolder = holder as CCMedViewHolder
        // This is a plain cast, so a row holding any other object, or null, throws
        // ClassCastException or NullPointerException here.
        val med = rows[position].getObject() as SCEMedication
        viewHolder.name?.text = med.name
        // All icon properties are set again on every bind because holders are reused between rows.
        viewHolder.disclosure.typeface = acHost.typefaceManager?.getTypefaceSafe("fontawesome")
        viewHolder.disclosure.text = acHost.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-angle-right")
        viewHolder.disclosure.setTextColor(ContextCompat.getColor(inflater.context, R.color.primaryText))
        viewHolder.disclosure.visibility = View.VISIBLE
    }

}
