/*
 * Shows specialty entries as one text line each, using each entry's toString(), and forwards each
 * tap to onItemClicked as the tapped CFSpecialty. The view holder turns a tap into an adapter
 * position. The lambda from onCreateViewHolder then looks that position up in list. updateList
 * swaps in a new list and redraws every row.
 */
package com.velvetro.cfframework.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.velvetro.ccframework.R
import com.velvetro.cfframework.model.CFSpecialty

class CFSpecialtyAdapter(inflater: LayoutInflater, onItemClicked: (CFSpecialty) -> Unit) : RecyclerView.Adapter<CFSpecialtyAdapter.CFSpecialtyViewHolder>() {
    val list: MutableList<CFSpecialty> = arrayListOf()
    val onItemClicked: (CFSpecialty) -> Unit = onItemClicked

    val inflater: LayoutInflater = inflater

    /**
     * Returns the entry typed as Any. getObject casts it back, and the cast succeeds because list
     * holds only CFSpecialty values.
     */
    fun getItem(position: Int): Any {
        return list[position]
    }

    fun getObject(position: Int): CFSpecialty {
        return getItem(position) as CFSpecialty
    }

    fun getItemPosition(item: CFSpecialty): Int {
        // Matches entries with equals and returns -1 when the item is absent.
        return list.indexOf(item)
    }

    override fun getItemId(position: Int): Long {
        // The id is the hash of code, so entries with equal codes share an id.
        return list[position].code.hashCode().toLong()
    }

    fun updateList(newList: List<CFSpecialty>) {
        list.clear()
        list.addAll(newList)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CFSpecialtyViewHolder {
        val itemView = inflater.inflate(R.layout.cf_row_lookup, parent, false)
        // The entry is looked up in list when the tap happens, not when the row is created.
        return CFSpecialtyViewHolder(itemView) { position ->
            onItemClicked(this.list[position])
        }
    }

    override fun onBindViewHolder(holder: CFSpecialtyViewHolder, position: Int) {
        holder.txt.text = list[position].toString()
    }

    override fun getItemCount(): Int {
        return list.size
    }

    inner class CFSpecialtyViewHolder(itemView: View, onItemClicked: (Int) -> Unit) : RecyclerView.ViewHolder(itemView) {
        val txt = itemView.findViewById(R.id.text) as TextView

        init {
            itemView.setOnClickListener {
                val pos = this.adapterPosition
                // A row that is being removed or is not yet bound to an item reports NO_POSITION,
                // and its tap is dropped.
                if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
                onItemClicked(pos)
            }
        }
    }
}
