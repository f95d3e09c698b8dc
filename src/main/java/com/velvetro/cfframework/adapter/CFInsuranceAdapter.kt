/*
 * Shows insurance entries as one text line each, using each entry's toString(), and reports taps
 * through onItemClicked. The view holder turns a tap into an adapter position. The lambda built in
 * onCreateViewHolder then looks that position up in list and passes the entry to onItemClicked.
 * updateList replaces the whole list and redraws every row.
 */
package com.velvetro.cfframework.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.velvetro.ccframework.R
import com.velvetro.cfframework.model.CFInsurance

class CFInsuranceAdapter(inflater: LayoutInflater, onItemClicked: (CFInsurance) -> Unit) : RecyclerView.Adapter<CFInsuranceAdapter.CFInsuranceViewHolder>() {
    val list: MutableList<CFInsurance> = arrayListOf()
    val onItemClicked: (CFInsurance) -> Unit = onItemClicked

    val inflater: LayoutInflater = inflater

    fun getItemPosition(item: CFInsurance): Int {
        // Matches entries with equals and returns -1 when the item is not in the list.
        return list.indexOf(item)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CFInsuranceViewHolder {
        val itemView = inflater.inflate(R.layout.cf_row_lookup, parent, false)
        // The holder reports only a position, and the entry is read from list when the tap
        // happens, so a tap after updateList sees the new contents.
        return CFInsuranceViewHolder(itemView) { position ->
            onItemClicked(this.list[position])
        }
    }

    override fun onBindViewHolder(holder: CFInsuranceViewHolder, position: Int) {
        holder.txt.text = list[position].toString()
    }

    inner class CFInsuranceViewHolder(itemView: View, onItemClicked: (Int) -> Unit) : RecyclerView.ViewHolder(itemView) {
        val txt = itemView.findViewById(R.id.text) as TextView

        init {
            itemView.setOnClickListener {
                val pos = this.adapterPosition
                // NO_POSITION means the row no longer maps to an adapter item, for example while
                // its removal is still being laid out, so the tap is ignored.
                if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
                onItemClicked(pos)
            }
        }
    }

    fun getObject(position: Int): CFInsurance {
        return list.get(position)
    }

    override fun getItemId(position: Int): Long {
        val code = list[position].code

        // All entries without a code share the id 0.
        if(code == null) {
            return 0L
        }

        return code.hashCode().toLong()
    }

    fun updateList(newList: List<CFInsurance>) {
        list.clear()
        list.addAll(newList)
        notifyDataSetChanged()
    }
}
