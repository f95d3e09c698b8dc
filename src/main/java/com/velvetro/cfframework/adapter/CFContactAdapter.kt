/*
 * Renders CFContact rows under an optional count header, using the header text, distance text and
 * disclosure styling from CFContactBaseAdapter. With useHeader, adapter position 0 is the header
 * and every contact sits one position later, so row count, ids, binding and getObject all shift by
 * one. Without it, positions map straight to list indices. updateList swaps the contents and
 * redraws every row.
 */
package com.velvetro.cfframework.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.cfframework.model.CFContact

class CFContactAdapter(ccHost: CCHostActivity, useHeader: Boolean = true) :
    CFContactBaseAdapter(ccHost, useHeader) {

    private val list = mutableListOf<CFContact>()

    /**
     * viewType comes from the base class getItemViewType, which marks only position 0 as the
     * header when useHeader is set.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_TYPE_HEADER) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.ac_row_header_fat, parent, false)
            CFCountViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.cf_row_contact, parent, false)
            CFContactViewHolder(view)
        }
    }

    override fun getItemCount(): Int {
        return if (useHeader) {
            // The header adds one row, so an empty list still shows a single row with the
            // searching or no-results text.
            list.size + 1
        } else {
            list.size
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is CFCountViewHolder) {
            holder.title.text = headerText
        } else if (holder is CFContactViewHolder) {
            val item = if (useHeader) {
                // For example, with the header, position 3 binds list[2].
                list[position - 1]
            } else {
                list[position]
            }
            // Prefers the short title and falls back to the full title when short_title is null.
            holder.title.text = item.short_title ?: item.title
            // The subtitle line needs both showSubtitle and a non-null subtitle.
            if (showSubtitle && item.subtitle != null) {
                holder.subtitle.visibility = View.VISIBLE
                holder.subtitle.text = item.subtitle
            } else {
                holder.subtitle.visibility = View.GONE
            }
            // The specialty field shows the same subtitle whatever showSubtitle is. It is hidden
            // when the subtitle is null or empty.
            item.subtitle?.let {
                if (it.isNotEmpty()) {
                    holder.specialty.text = it
                    holder.specialty.visibility = View.VISIBLE
                } else {
                    holder.specialty.visibility = View.GONE
                }
            } ?: run {
                holder.specialty.visibility = View.GONE
            }
            // Distance text is built from the contact and the zip last passed to updateZip. The
            // view is hidden when the contact has no distance.
            if (item.distance != null) {
                holder.distance.text = buildDistanceText(item, ccHost, zip)
                holder.distance.visibility = View.VISIBLE
            } else {
                holder.distance.visibility = View.GONE
            }
            buildDisclosure(holder.disclosure)
        }
    }

    override fun getItemId(position: Int): Long {
        return if (useHeader) {
            // The header row gets id 0, as does any contact whose title is null.
            if (position <= 0) {
                0
            } else {
                list[position - 1].title?.hashCode()?.toLong() ?: 0
            }
        } else {
            list[position].title?.hashCode()?.toLong() ?: 0
        }
    }

    fun getObject(position: Int): CFContact {
        return if (useHeader) {
            if (position > 0) {
                list[position - 1]
            } else {
                // Asking for the header position returns a new empty CFContact instead of indexing
                // the list.
                CFContact()
            }
        } else {
            list[position]
        }
    }

    fun updateList(newList: List<CFContact>) {
        list.clear()
        list.addAll(newList)
        notifyDataSetChanged()
    }

    /**
     * Extends the base contact holder with the specialty text view from cf_row_contact.
     */
    class CFContactViewHolder(view: View) : CFContactBaseViewHolder(view) {
        val specialty: TextView = view.findViewById(R.id.txtSpecialty)
    }

    companion object {
        const val TAG = "CFContactAdapter"
    }
}
