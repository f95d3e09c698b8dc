/*
 * Shows a list of CFCity values in a RecyclerView, one row per city showing its toString text, and
 * reports taps through onItemClicked. updateList replaces the whole backing list and redraws every
 * row. Each view holder turns a click into its current adapter position, and the adapter maps that
 * position to the city at the same index.
 */
package com.velvetro.cfframework.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.velvetro.ccframework.R
import com.velvetro.cfframework.model.CFCity

class CFCityAdapter(
    val inflater: LayoutInflater,
    val onItemClicked: (CFCity) -> Unit
) :
    RecyclerView.Adapter<CFCityAdapter.CFCityViewHolder>() {

    val list = mutableListOf<CFCity>()

    /**
     * Returns the city typed as Any; getObject casts it back to CFCity.
     */
    fun getItem(position: Int): Any {
        return list[position]
    }

    fun getObject(position: Int): CFCity {
        return this.getItem(position) as CFCity
    }


    /**
     * The id comes from the hash of the city's text, so it follows what the row displays rather
     * than its position.
     */
    override fun getItemId(position: Int): Long {
        return list[position].toString().hashCode().toLong()
    }

    /**
     * Matches by equals and gives -1 when the city is not in the list.
     */
    fun getItemPosition(item: CFCity): Int {
        return list.indexOf(item)
    }

    fun updateList(newList: List<CFCity>) {
        list.clear()
        list.addAll(newList)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CFCityViewHolder {
        val view = inflater.inflate(R.layout.cf_row_lookup, parent, false)
        // The lambda reads the list when the click happens, so it sees the contents set by the
        // latest updateList.
        return CFCityViewHolder(view) { onItemClicked(list[it]) }
    }

    override fun onBindViewHolder(holder: CFCityViewHolder, position: Int) {
        val item = getItem(position)
        holder.txt.text = item.toString()
    }

    override fun getItemCount(): Int {
        return list.size
    }

    inner class CFCityViewHolder(itemView: View, onItemClicked: (Int) -> Unit) : RecyclerView.ViewHolder(itemView) {
        val txt: TextView = itemView.findViewById(R.id.text)
        init {
            itemView.setOnClickListener {
                // A holder can report NO_POSITION while its row is being removed or a data change
                // is pending; using it as an index would fail.
                val pos = adapterPosition
                if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
                onItemClicked(pos)
            }
        }
    }
}
